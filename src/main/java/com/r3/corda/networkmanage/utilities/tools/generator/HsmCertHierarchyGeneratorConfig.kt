/*
 * Binds the generic hierarchy generator settings to an HSM key store, with HSM certificate configs
 * keyed by name.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig

/**
 * Each property overrides the parent's and passes the same value to its constructor; only
 * globalPassword has a default.
 */
data class HsmCertHierarchyGeneratorConfig(
        override val globalPassword: String? = null,
        override val keyStore: HsmKeyStoreConfig,
        override val certificates: Map<String, HsmCertificateConfig>,
        override val certificatesStore: OptionalCertificateStore,
        override val networkTrustStore: OptionalCertificateStore) : CertHierarchyGeneratorConfig(
        globalPassword = globalPassword,
        keyStore = keyStore,
        certificates = certificates,
        certificatesStore = certificatesStore,
        networkTrustStore = networkTrustStore)
