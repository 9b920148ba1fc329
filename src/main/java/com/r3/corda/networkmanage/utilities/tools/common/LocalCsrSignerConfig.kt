/*
 * Pairs a local key store and certificate configuration with the certificates store and CSR file
 * that go to CsrSignerConfig.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import java.nio.file.Path

/**
 * Only certificatesStore and csrFile reach the superclass; keyStore and certificate live only on
 * this subclass.
 */
data class LocalCsrSignerConfig(override val certificatesStore: CertificatesStoreConfig,
                                override val csrFile: Path,
                                val keyStore: LocalKeyStoreConfig,
                                val certificate: LocalCertificateConfig) : CsrSignerConfig(certificatesStore, csrFile)
