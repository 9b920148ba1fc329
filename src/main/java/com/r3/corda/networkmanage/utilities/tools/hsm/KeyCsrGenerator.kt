/*
 * A command-line tool creates a new EC key pair inside an HSM and writes a certificate signing
 * request for it to a file. KeyCsrGenerator takes its settings either from the constructor or,
 * lazily, from the config file named on the command line. It then opens an authenticated HSM
 * session, calls generateKeyAndCsr and saves the DER-encoded CSR to csrFile. updateCertificate
 * replaces the certificate stored with an existing HSM key, such as the self-signed one that
 * generateKeyAndCsr leaves there.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.hsm.utils.mapCryptoServerException
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.HsmTool
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import hsmstandin.HsmKeyGenParameterSpec
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import org.apache.commons.io.FileUtils
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import picocli.CommandLine
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

@CommandLine.Command(name = "hsm-key-csr-generator", header = arrayOf("HSM Key and CSR generator"),
        description = [
            "The purpose of the HSM Key and CSR Generation Tool is to provide means for corda certificate hierarchy generation on an HSM infrastructure.\n" +
            "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
            "to the tool from the provided configuration file.\n" +
            "For more information see: `HSM Key and CSR Generation Tool` documentation."
        ])
class KeyCsrGenerator(config: KeyCsrGeneratorConfig? = null) : NetworkServicesTool(), HsmTool {
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * This is evaluated once, on first access. When no config was passed to the constructor, it
     * reads configParser, which picocli fills through the mixin; in that case it must not be read
     * before the command line is parsed, or the lateinit access throws.
     */
    val parsedConfig: KeyCsrGeneratorConfig by lazy {
        config ?: run {
            //Need to load config from file.
            val configFilePath = configParser.configFile
            require(configFilePath.toFile().exists()) {
                "Config file ${configFilePath.toAbsolutePath().normalize()} does not exist!"
            }

            require(configFilePath.toFile().canRead()) {
                "Config file ${configFilePath.toAbsolutePath().normalize()} is not readable"
            }

            val config = try {
                // The parser itself tolerates a missing file, but the checks above already reject
                // one. Substitutions are resolved before the config is logged without passwords,
                // and keys unknown to KeyCsrGeneratorConfig are ignored rather than rejected.
                ConfigFactory.parseFile(configFilePath.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                        .resolve()
                        .also { logger.info(it.renderWithoutPasswords()) }
                        .parseAs(KeyCsrGeneratorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Substitution and missing-field errors become IllegalArgumentException with hints
                // for the user; any other parse failure is wrapped as IllegalStateException,
                // keeping the cause.
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> {
                        throw IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                                "Look for \${some variable} entries in your config file and check if they are specified correctly")
                    }
                    is ConfigException.Missing -> {
                        throw IllegalArgumentException("Config field missing: ${e.message}.\n" +
                                "Please consult configuration documentation. If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
                    }
                    else -> {
                        throw IllegalStateException("Error whilst parsing config.", e)
                    }
                }
            }

            config
        }
    }

    override fun executeCommand() {
        with(parsedConfig) {
            try {
                val hsmHost = keyStore.host
                val hsmPort = keyStore.port
                val keyGroup = key.group
                // This is checked before connecting because createProvider needs a non-null group;
                // a missing group fails with IllegalArgumentException, which the catch below also
                // handles.
                require(keyGroup != null) { "HSM key group needs to be specified." }
                // The HSM address is passed as port@host: for example, port 1500 on host hsm1
                // gives "1500@hsm1".
                val provider = createProvider(keyGroup, key.specifier, "$hsmPort@$hsmHost", key.storeExternal)

                // The session value handed to the block serves as the JCA provider for both the
                // key store and key generation; the block ignores the second argument.
                Authenticator(keyStore.users, provider).connectAndAuthenticate { hsmCryptoService, _ ->
                    val hsmKeyStore = HsmX509Utilities.getAndInitializeKeyStore(hsmCryptoService)
                    val csr = generateKeyAndCsr(hsmCryptoService, key, hsmKeyStore, subject)
                    FileUtils.writeByteArrayToFile(csrFile.toFile(), csr.encoded)
                    consoleLogger.info("New CSR has been stored under: $csrFile.")
                }
            } catch (e: Exception) {
                // Any failure inside the try is passed through mapCryptoServerException and
                // logged, and the mapped exception is rethrown, so the caller still sees the
                // error.
                val mappedException = e.mapCryptoServerException()
                consoleLogger.error("HSM key generation error.", mappedException)
                throw mappedException
            }
        }
    }
}

/**
 * Generates an EC key pair on the HSM's curve [HsmKeyConfig.curve], stores it in [keyStore] under the key's alias
 * with a self-signed certificate for [subject], and returns a CSR for [subject] signed by the new key.
 */
fun generateKeyAndCsr(provider: Provider, keyConfig: HsmKeyConfig, keyStore: KeyStore, subject: X500Name): PKCS10CertificationRequest {
    // The HSM provider generates the key using the curve, export flag and generation mechanism
    // taken from keyConfig.
    val keyPair = KeyPairGenerator.getInstance("EC", provider).run {
        initialize(HsmKeyGenParameterSpec(keyConfig.curve, keyConfig.export, keyConfig.genMechanism))
        generateKeyPair()
    }
    // A key entry needs a certificate, so the key is stored with a self-signed one until its signed one replaces it.
    val certificate = HsmX509Utilities.createCaCertificate(subject, null, keyPair, HsmX509Utilities.signatureAlgorithmFor(keyPair.private), keyPair.public, 7300, provider)
    // The password is null, and the chain holds only the self-signed certificate, valid for 7300
    // days (20 years at 365 days each). Storing under keyConfig.alias overwrites any entry already
    // under that alias.
    keyStore.setKeyEntry(keyConfig.alias, keyPair.private, null, arrayOf(certificate))
    consoleLogger.info("New key pair `${keyConfig.alias}` has been generated in the HSM key group ${keyConfig.group}.")
    // The CSR is signed with the new private key, and its subject is the same name, converted
    // through its encoded form into an X500Principal.
    return HsmX509Utilities.createCertificateSigningRequest(provider, X500Principal(subject.encoded), keyPair)
}

/**
 * Replaces the certificate of the key [key] in the HSM [keyStore] with [certificate].
 */
fun updateCertificate(certificate: X509Certificate, keyStore: KeyStore, key: HsmSigningKeyConfig) {
    // The existing private key under the alias is reused with a null password; if nothing is
    // stored there, getKey returns null and the cast throws, so the alias must already hold a key.
    val privateKey = keyStore.getKey(key.alias, null) as PrivateKey
    // Re-setting the key entry is how the chain is swapped: the new single-certificate chain
    // overwrites the old one while the key itself stays the same.
    keyStore.setKeyEntry(key.alias, privateKey, null, arrayOf(certificate))
    consoleLogger.info("The certificate of the key `${key.alias}` has been updated in the HSM.")
}
