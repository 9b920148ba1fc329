/*
 * Groups the HSM key store access, the certificate store to load and the CRL settings that the CRL
 * generator parses from its config file.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.utilities.tools.common.HsmCrlConfig

data class CrlGeneratorConfig(
        val keyStore: HsmKeyStoreConfig,
        val certificatesStore: CertificatesStoreConfig,
        val crl: HsmCrlConfig)
