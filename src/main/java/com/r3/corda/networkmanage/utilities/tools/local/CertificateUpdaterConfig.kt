/*
 * Groups the three inputs of the certificate updater: the key store to modify, the certificate
 * store supplying the new chain, and the key whose entry is replaced.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig

data class CertificateUpdaterConfig(
        val keyStore: LocalKeyStoreConfig,
        val certificatesStore: CertificatesStoreConfig,
        val key: LocalSigningKeyConfig
)
