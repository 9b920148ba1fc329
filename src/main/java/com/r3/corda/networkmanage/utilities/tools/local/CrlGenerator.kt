/*
 * Generates a signed certificate revocation list (CRL) from local configuration. The picocli
 * command takes its CrlGeneratorConfig from the constructor or parses it from a file. It then
 * passes the key store, CRL settings and loaded certificate store to generateCrl. That function
 * authenticates a local signer, turns the configured revocations into Revocation entries, signs
 * the CRL and writes its encoded bytes to disk. Errors while parsing the config are rethrown as
 * IllegalArgumentException or IllegalStateException. Errors during generation are mapped, logged
 * and rethrown.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.DUMMY_CERTIFICATE_REVOCATION
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.getSigner
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.common.LocalCrlConfig
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.apache.commons.io.FileUtils
import picocli.CommandLine
import java.math.BigInteger
import java.nio.file.Path
import java.time.Duration
import java.util.Date
import kotlin.reflect.KClass

@CommandLine.Command(name = "local-crl-generator",
        header = ["Certificate revocation list generator"],
        description = [("The purpose of this tool is to facilitate the process of CRL generation using the ROOT certificate stored locally.\n" +
                "See `Running the `Local Certificate Revocation List Generation Tool documentation` for more details.\n")])
class CrlGenerator(config: CrlGeneratorConfig? = null) : NetworkServicesTool() {

    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * The value is lazy because picocli injects configParser after construction, so it is read
     * only when executeCommand first needs it. A config passed to the constructor skips file
     * parsing entirely, and upgradeUtilities is applied only when the old-config flag is set.
     */
    val parsedConfig: CrlGeneratorConfig by lazy {
        config ?: parseFile(configParser.configFile, if (configParser.configIsOld) ::upgradeUtilities else null)
    }

    override fun executeCommand() {
        parsedConfig.run {
            try {
                generateCrl(
                        // Load Root Key and Certificate
                        keyStore,
                        // Load existing CRL parameters
                        crl,
                        // Load certificate store
                        certificatesStore.loadCertificatesStore())
            } catch (e: Exception) {
                // The exception returned by mapCryptoServerException, not the original one, is
                // both logged and thrown.
                throw mapCryptoServerException(e).also {
                    consoleLogger.error("HSM CRL generation error.", it)
                }
            }
        }
    }
}

// Reads, optionally upgrades and parses the configuration file; unknown keys are ignored.
private fun parseFile(file: Path, upgradeFunction: ((Config, KClass<*>) -> Config)?): CrlGeneratorConfig {
    val configFile = file.toFile()
    // These checks run before parsing, so setAllowMissing(true) below cannot quietly turn a
    // missing file into an empty config. They sit outside the try, so their
    // IllegalArgumentException is not rewrapped.
    require(configFile.exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
    require(configFile.canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }
    try {
        // resolve() expands substitutions before any upgrade runs, and a failed substitution
        // surfaces as UnresolvedSubstitution in the catch below.
        val config = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve().let {
            if (upgradeFunction != null) {
                logger.info("Upgrading configuration to new format")
                upgradeFunction(it, CrlGeneratorConfig::class)
            } else {
                it
            }
        }
        logger.info(config.renderWithoutPasswords())
        return ConfigUtilities.parseAs(config, CrlGeneratorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
    } catch (e: Exception) {
        when (e) {
            is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                    "Look for \${some variable} entries in your config file and check if they are specified correctly")
            is ConfigException.Missing -> throw IllegalArgumentException("Config field missing: ${e.message}.\n" +
                    "Please consult configuration documentation. If you are attempting to run with an old config " +
                    "file then run with --config-is-old flag to coerce into new format.")
            else -> throw IllegalStateException("Error whilst parsing config.", e)
        }
    }
}

fun generateCrl(keyStore: LocalKeyStoreConfig,
                crl: LocalCrlConfig,
                certificatesStore: X509KeyStore) {
    val signingKey = crl.signingKey
    // A null signing key password fails here with IllegalArgumentException before any signer is
    // built.
    val signer = LocalSignerConfig(keyStore, signingKey.alias, requireNotNull(signingKey.password) { "Signing key password needs to be specified." }, crlDistributionUrl = crl.crlDistributionUrl).getSigner(certificatesStore)
    // The CRL is built and written only inside the callback, using the authenticated signer as its
    // issuer.
    signer.authenticate { authenticatedSigner ->
        val certificateRevocations = if (crl.revocations.isEmpty()) {
            consoleLogger.info("Generating an empty CRL...")
            // An empty revocation list still yields a CRL with exactly one entry,
            // DUMMY_CERTIFICATE_REVOCATION.
            listOf(DUMMY_CERTIFICATE_REVOCATION)
        } else {
            consoleLogger.info("Generating the CRL with the following revocations:")
            crl.revocations.map {
                // Each configured revocation maps to one Revocation, and dateInMillis is read as
                // epoch milliseconds. A value that BigInteger cannot parse throws here, and
                // executeCommand then maps that exception.
                Revocation(serialNumber = BigInteger(it.certificateSerialNumber), date = Date(it.dateInMillis), reason = it.reason).also {
                    consoleLogger.info(it.toString())
                }
            }
        }

        val generatedCrl = createSignedCrl(
                issuer = authenticatedSigner,
                crlDistributionPoint = crl.crlDistributionUrl,
                validDuration = Duration.ofDays(crl.validDays.toLong()),
                revocations = certificateRevocations,
                indirectCrl = crl.indirectIssuer)
        // Any existing file at filePath is overwritten, and commons-io creates missing parent
        // directories.
        FileUtils.writeByteArrayToFile(crl.filePath.toFile(), generatedCrl.encoded)
        consoleLogger.info("The CRL has been generated and stored in ${crl.filePath}")
    }
}
