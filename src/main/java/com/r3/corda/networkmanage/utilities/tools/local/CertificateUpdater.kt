/*
 * Replaces the certificate chain stored with a local signing key, taking the new chain from a
 * separate certificate store. The command's configuration is either passed to the constructor or
 * read lazily from the file named on the command line. When read from the file, it can be upgraded
 * from an old format and is then mapped onto CertificateUpdaterConfig. executeCommand loads the
 * certificate store, builds a chain for the configured certificate alias and hands it to
 * updateCertificate. That function reads the existing private key and writes it back under the
 * same alias with the new chain.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.buildCertChainForLocal
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import java.security.Key
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate

@Command(
        name = "local-cert-updater",
        header = ["Local Certificate Updater"],
        description = ["The purpose of the Local Certificate Updater Tool is to provide means for updating the key's certificate in the local store.\nThe tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\nto the tool from the provided configuration file.\nFor more information see: `Local Certificate Updater Tool` documentation."]
)
class CertificateUpdater(config: CertificateUpdaterConfig? = null) : NetworkServicesTool() {
    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * Evaluated once, on first access. A non-null constructor argument skips the file entirely;
     * otherwise picocli must already have filled in configParser, or reading the lateinit property
     * throws.
     */
    val parsedConfig: CertificateUpdaterConfig by lazy {
        config ?: run {
            val file = configParser.configFile
            // The upgrade step is applied only when the old-format flag is set.
            val upgradeFunction = if (configParser.configIsOld) ::upgradeUtilities else null
            val configFile = file.toFile()
            // These checks sit outside the try, so their IllegalArgumentException reaches the
            // caller unwrapped.
            require(configFile.exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
            require(configFile.canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }
            try {
                // resolve() expands ${...} substitutions; one that cannot be resolved raises
                // UnresolvedSubstitution, which is handled below.
                val resolved = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
                val finalConfig = if (upgradeFunction != null) {
                    logger.info("Upgrading configuration to new format")
                    upgradeFunction(resolved, CertificateUpdaterConfig::class)
                } else {
                    resolved
                }
                logger.info(finalConfig.renderWithoutPasswords())
                // Keys in the file that CertificateUpdaterConfig does not declare are ignored
                // rather than rejected.
                ConfigUtilities.parseAs(finalConfig, CertificateUpdaterConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Substitution and missing-field errors become IllegalArgumentException with
                // hints; any other failure is wrapped as IllegalStateException and keeps the
                // cause.
                throw when (e) {
                    is ConfigException.UnresolvedSubstitution -> IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                            "Look for \${some variable} entries in your config file and check if they are specified correctly")
                    is ConfigException.Missing -> IllegalArgumentException("Config field missing: ${e.message}.\n" +
                            "Please consult configuration documentation. If you are attempting to run with an old config " +
                            "file then run with --config-is-old flag to coerce into new format.")
                    else -> IllegalStateException("Error whilst parsing config.", e)
                }
            }
        }
    }

    override fun executeCommand() {
        val trustStore = parsedConfig.certificatesStore.loadCertificatesStore()
        consoleLogger.info("Retrieving the certificate `${parsedConfig.certificatesStore.certificateAlias}` from the certificate store...")
        val certChain = buildCertChainForLocal(parsedConfig.certificatesStore.certificateAlias, trustStore)
        updateCertificate(certChain, parsedConfig.keyStore, parsedConfig.key)
    }
}

/**
 * Fails with IllegalArgumentException before the key store is touched when no key password is
 * configured. That one password both unlocks the existing private key and protects the rewritten
 * entry.
 */
fun updateCertificate(certificateChain: List<X509Certificate>, keyStore: LocalKeyStoreConfig, key: LocalSigningKeyConfig) {
    val password = key.password ?: throw IllegalArgumentException("Key password needs to be specified.")
    keyStore.load().update {
        consoleLogger.info("Updating the key `${key.alias}` certificate chain in the local store...")
        // The existing private key is reused, so only the certificate chain under the alias
        // changes.
        val privateKey = this.getPrivateKey(key.alias, password)
        this.internal.addOrReplaceKey(key.alias, privateKey, password.toCharArray(), certificateChain.toTypedArray())
    }
    consoleLogger.info("Certificate updated under the `${key.alias}` in the local store.")
}

// Removes any existing entry under the alias before storing the key with its new chain.
private fun KeyStore.addOrReplaceKey(alias: String, key: Key, password: CharArray, chain: Array<out Certificate>) {
    if (this.containsAlias(alias)) {
        this.deleteEntry(alias)
    }
    // KeyStore rejects a private key without certificates, so an empty certificateChain makes this
    // throw IllegalArgumentException.
    this.setKeyEntry(alias, key, password, chain)
}
