/*
 * Holds the sealed base of the certificate hierarchy generator's settings, and the parser named in
 * its annotation picks the concrete subclass. Certificates are keyed by alias.
 * processCertificatesConfigs passes each entry its map key as the default alias, plus the global
 * password and key store, through setDefaults, and then returns the entries as a list.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.ProviderSpecificConfig
import com.r3.cordacrossports.CustomConfigParser
import java.nio.file.Path
import java.nio.file.Paths

@CustomConfigParser(parser = CertHierarchyGeneratorConfigParser::class)
sealed class CertHierarchyGeneratorConfig(
        open val globalPassword: String?,
        open val keyStore: KeyStoreConfig,
        open val certificates: Map<String, DefaultCertificateConfig>,
        open val certificatesStore: OptionalCertificateStore,
        open val networkTrustStore: OptionalCertificateStore
) : ProviderSpecificConfig() {

    /**
     * Returns the same config objects it handed to setDefaults, in the map's iteration order.
     */
    fun processCertificatesConfigs() = certificates.entries.map { certificateConfigEntry ->
        val defaultAlias = certificateConfigEntry.key
        val certificate = certificateConfigEntry.value
        certificate.setDefaults(defaultAlias, defaultPassword = globalPassword, keyStore = keyStore)
        certificate
    }

    companion object {
        /**
         * The leading "./" makes both defaults relative to the working directory.
         */
        val DEFAULT_NETWORK_TRUST_STORE_FILE: Path = Paths.get("./network-root-truststore.jks")
        val DEFAULT_CERTIFICATES_STORE_FILE: Path = Paths.get("./certificateStore.jks")
    }
}
