package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig

/**
 * Configuration class to be used for generating certificate hierarchy with the keys stored in a local [KeyStore].
 */
data class LocalCertHierarchyGeneratorConfig(override val globalPassword: String? = null,
                                             override val keyStore: LocalKeyStoreConfig,
                                             override val certificates: Map<String, LocalCertificateConfig>,
                                             override val certificatesStore: OptionalCertificateStore,
                                             override val networkTrustStore: OptionalCertificateStore) : CertHierarchyGeneratorConfig(globalPassword, keyStore, certificates, certificatesStore, networkTrustStore)
