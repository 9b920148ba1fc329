package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig

/**
 * Represents the Certificate Extractor tool configuration fields.
 */
data class CertificateExtractorConfig(val keyStore: HsmKeyStoreConfig,
                                      val certificatesStore: CertificatesStoreConfig,
                                      val key: HsmSigningKeyConfig)
