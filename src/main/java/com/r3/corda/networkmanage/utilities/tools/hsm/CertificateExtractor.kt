/*
 * Reads a key's X.509 certificate from an HSM and writes it into a local certificates store under
 * a configured alias. The configuration comes from the constructor or, if none was given, is read
 * lazily from the file named on the command line. That file is checked, parsed with Typesafe
 * Config, logged without passwords and mapped onto CertificateExtractorConfig. executeCommand
 * builds an Authenticator and, inside the authenticated session, loads the HSM key store, fetches
 * the certificate by the key alias and stores it. Any failure is passed through
 * mapCryptoServerException, logged and rethrown.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.HsmTool
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.getX509Certificate
import picocli.CommandLine

/**
 * The purpose of the HSM Certificate Extractor Tool is to provide means for extracting the key's certificate from the HSM.
 * The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed
 * to the tool from the provided configuration file.
 *
 * For more information see: `HSM Certificate Extractor Tool` documentation.
 */
@CommandLine.Command(
        name = "hsm-cert-extractor",
        header = ["HSM Certificate Extractor"],
        description = ["The purpose of the HSM Certificate Extractor Tool is to provide means for extracting the key's certificate from the HSM.\n" +
            "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
            "to the tool from the provided configuration file.\n" +
            "For more information see: `HSM Certificate Extractor Tool` documentation."])
class CertificateExtractor(config: CertificateExtractorConfig? = null) : NetworkServicesTool(), HsmTool {

    /**
     * Read only when no config was passed to the constructor; picocli fills it through the mixin,
     * so reading parsedConfig with a null config before argument parsing throws
     * UninitializedPropertyAccessException.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * The configuration passed in or, if none was given, read from the provided file.
     */
    val parsedConfig: CertificateExtractorConfig by lazy {
        config ?: run {
            val file = configParser.configFile
            file.toFile().apply {
                require(exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
                require(canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }
            }
            try {
                // setAllowMissing(true) would turn an absent file into an empty config, but the
                // require checks above reject that case first; resolve() expands ${...}
                // substitutions and throws UnresolvedSubstitution when one cannot be resolved.
                val parsed = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
                logger.info(parsed.renderWithoutPasswords())
                // Unknown keys are ignored rather than rejected, so a misspelled optional field
                // silently falls back to its default.
                parsed.parseAs(CertificateExtractorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Substitution and missing-field errors become IllegalArgumentException with hints
                // for the user; anything else, including mapping failures from parseAs, becomes
                // IllegalStateException wrapping the cause.
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException(
                            "Config substitution error: ${e.message}.\n" +
                                    "Look for \${some variable} entries in your config file and check if they are specified correctly")
                    is ConfigException.Missing -> throw IllegalArgumentException(
                            "Config field missing: ${e.message}.\n" +
                                    "Please consult configuration documentation. If you are attempting to run with an old config " +
                                    "file then run with --config-is-old flag to coerce into new format.")
                    else -> throw IllegalStateException("Error whilst parsing config.", e)
                }
            }
        }
    }

    /**
     * Extractor implementation.
     */
    override fun executeCommand() {
        with(parsedConfig) {
            try {
                // The connection string is port@host, e.g. port 288 and host localhost give
                // "288@localhost". A null group or specifier fails in requireNotNull before any
                // connection is made, and that failure also goes through the catch below.
                val authenticator = Authenticator(
                        keyStore.users,
                        createProvider(
                                requireNotNull(key.group) { "HSM key group needs to be defined." },
                                requireNotNull(key.specifier) { "HSM key specifier needs to be defined." },
                                "${keyStore.port}@${keyStore.host}")
                )
                authenticator.connectAndAuthenticate { provider, _ ->
                    // Read the certificate of the configured key from the HSM key store.
                    val keyStore = HsmX509Utilities.getAndInitializeKeyStore(provider)
                    val certsStore = certificatesStore.loadCertificatesStore(true)
                    consoleLogger.info("Retrieving the certificate `${key.alias}` from the HSM...")
                    val certificate = keyStore.getX509Certificate(key.alias)
                    consoleLogger.info("Writing the certificate `${certificatesStore.certificateAlias}` to the certificates store...")
                    certsStore.update {
                        setCertificate(certificatesStore.certificateAlias, certificate)
                    }
                    consoleLogger.info("Certificate stored under the `${certificatesStore.certificateAlias}` in the certificates store: ${certificatesStore.file}.")
                    // Reached only after the store update succeeds; if any earlier step in this
                    // block throws, the explicit logoff is skipped.
                    provider.logoff()
                }
            } catch (e: Exception) {
                // The mapped exception is logged and then rethrown, so the caller still sees the
                // failure.
                mapCryptoServerException(e).let { exception ->
                    consoleLogger.error("HSM certificate extraction error.", exception)
                    throw exception
                }
            }
        }
    }
}
