package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.HsmTool
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine

@CommandLine.Command(
        name = "hsm-crl-generator",
        header = ["Certificate revocation list generator"],
        description = [
            """The purpose of this tool is to facilitate the process of CRL generation using the ROOT certificate stored on the HSM infrastructure.
See `Running the HSM Certificate Revocation List Generation Tool documentation` for more details.
"""])
/**
 * When a config is passed in, the config file argument is never read and no file checks run.
 */
class CrlGenerator(config: CrlGeneratorConfig? = null) : NetworkServicesTool(), HsmTool {
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser
    /**
     * Parsed lazily on first access, so picocli must have filled configParser before
     * executeCommand reads it.
     */
    val parsedConfig: CrlGeneratorConfig by lazy {
        config ?: configParser.configFile.let { path ->
            if(!path.toFile().exists()) {
                throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} does not exist!")
            }
            if(!path.toFile().canRead()) {
                throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} is not readable")
            }
            try {
                val originalConfig = ConfigFactory.parseFile(path.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                // Resolves ${...} substitutions; an unresolvable one is reported as
                // UnresolvedSubstitution below.
                val resolvedConfig = originalConfig.resolve()
                logger.info(resolvedConfig.renderWithoutPasswords())
                // Keys that CrlGeneratorConfig does not declare are ignored rather than rejected.
                ConfigUtilities.parseAs(resolvedConfig, CrlGeneratorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Only substitution and missing-field errors get user hints; any other failure is
                // wrapped with its cause.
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

    override fun executeCommand() {
        // Config is read outside the try, so config errors skip the HSM exception mapping and
        // error log.
        val config = parsedConfig
        try {
            generateCrl(config.keyStore, config.crl, config.certificatesStore.loadCertificatesStore())
        } catch (e: Exception) {
            // The mapped exception is both logged and rethrown in place of the original.
            val mappedException = e.mapCryptoServerException()
            consoleLogger.error("HSM CRL generation error.", mappedException)
            throw mappedException
        }
    }
}
