/*
 * Builds a certificate revocation list signed with a key held on an HSM and writes it to a file.
 * CrlGenerator takes its settings from the constructor if one is given; otherwise it parses the
 * config file named by the picocli mixin, lazily on first use. executeCommand passes the key
 * store, the CRL settings and the loaded certificate store to generateCrl. generateCrl
 * authenticates against the HSM, turns the configured revocations into Revocation objects, signs
 * the list and stores its encoded bytes. Any failure is mapped, logged to the console and
 * rethrown.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.DUMMY_CERTIFICATE_REVOCATION
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.getSigner
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.HsmTool
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.common.HsmCrlConfig
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.apache.commons.io.FileUtils
import picocli.CommandLine
import java.math.BigInteger
import java.time.Duration
import java.util.Date

@CommandLine.Command(
        name = "hsm-crl-generator",
        header = ["Certificate revocation list generator"],
        description = [
            """The purpose of this tool is to facilitate the process of CRL generation using the ROOT certificate stored on the HSM infrastructure.
See `Running the HSM Certificate Revocation List Generation Tool documentation` for more details.
"""])
class CrlGenerator(config: CrlGeneratorConfig? = null) : NetworkServicesTool(), HsmTool {
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser
    /**
     * Computed once, on first access. A config passed to the constructor wins, so configParser is
     * only read, and must already be set by picocli, when none was given. A missing or unreadable
     * file fails with IllegalArgumentException before any parsing starts.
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
                // setAllowMissing(true) stops the parser itself from rejecting an absent file; the
                // existence check above covers that case. The IGNORE policy lets unknown keys pass
                // when mapping to CrlGeneratorConfig.
                val originalConfig = ConfigFactory.parseFile(path.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                val resolvedConfig = originalConfig.resolve()
                logger.info(resolvedConfig.renderWithoutPasswords())
                ConfigUtilities.parseAs(resolvedConfig, CrlGeneratorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Substitution and missing-field errors become IllegalArgumentException with
                // guidance for the user; anything else becomes IllegalStateException that keeps
                // the cause.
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
        val config = parsedConfig
        try {
            generateCrl(config.keyStore, config.crl, config.certificatesStore.loadCertificatesStore())
        } catch (e: Exception) {
            // The exception is mapped before logging, so the console and the caller both see the
            // same mapped exception.
            val mappedException = e.mapCryptoServerException()
            consoleLogger.error("HSM CRL generation error.", mappedException)
            throw mappedException
        }
    }
}

fun generateCrl(keyStore: HsmKeyStoreConfig, crl: HsmCrlConfig, certificatesStore: X509KeyStore) {
    val signerConfig = HsmSignerConfig(keyStore, crl.signingKey)
    getSigner(signerConfig, certificatesStore).authenticate { signer ->
        val revocations = if (crl.revocations.isEmpty()) {
            consoleLogger.info("Generating an empty CRL...")
            listOf(DUMMY_CERTIFICATE_REVOCATION)
        } else {
            consoleLogger.info("Generating the CRL with the following revocations:")
            crl.revocations.map {
                // The serial number is parsed as a decimal string, so a non-numeric value throws
                // NumberFormatException, which executeCommand catches. dateInMillis is read as
                // epoch milliseconds.
                Revocation(BigInteger(it.certificateSerialNumber), Date(it.dateInMillis), it.reason).also {
                    consoleLogger.info(it.toString())
                }
            }
        }
        val generatedCrl = createSignedCrl(
                issuer = signer,
                crlDistributionPoint = crl.crlDistributionUrl,
                validDuration = Duration.ofDays(crl.validDays.toLong()),
                revocations = revocations,
                indirectCrl = crl.indirectIssuer
        )
        // Overwrites any existing file at filePath with the encoded CRL bytes.
        FileUtils.writeByteArrayToFile(crl.filePath.toFile(), generatedCrl.encoded)
        consoleLogger.info("The CRL has been generated and stored in ${crl.filePath}")
    }
}
