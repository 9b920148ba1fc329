/*
 * Groups the key store, certificate store and CRL settings that the local CRL generator reads,
 * either from a parsed config file or from its constructor.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.utilities.tools.common.LocalCrlConfig

data class CrlGeneratorConfig(val keyStore: LocalKeyStoreConfig,
                              val certificatesStore: CertificatesStoreConfig,
                              val crl: LocalCrlConfig)
