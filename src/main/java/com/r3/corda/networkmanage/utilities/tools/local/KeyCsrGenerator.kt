/*
 * Generates a fresh key pair, stores its private key in a local key store and writes a PKCS#10
 * certificate signing request for it to a file. KeyCsrGenerator is the command entry point: it
 * takes its settings from the constructor or parses them from the file named on the command line.
 * executeCommand passes the key, key store and subject settings to generateKeyAndCsr and writes
 * the returned request's encoded bytes to the configured path.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.parseConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.common.LocalKeyConfig
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import org.apache.commons.io.FileUtils
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import javax.security.auth.x500.X500Principal

@Command(name = "local-key-csr-generator", header = ["Local Key and CSR generator"], description = [
    "The purpose of the Local Key and CSR Generation Tool is to provide means for corda certificate hierarchy generation locally.\n" +
    "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
    "to the tool from the provided configuration file.\n" +
    "For more information see: `Local Key and CSR Generation Tool` documentation."]
)
class KeyCsrGenerator(config: KeyCsrGeneratorConfig? = null) : NetworkServicesTool() {

    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * This is lazy, so configParser, which picocli fills in after construction, is read only on
     * first access. A config passed to the constructor skips parsing altogether.
     */
    val parsedConfig: KeyCsrGeneratorConfig by lazy {
        // Old-format config files are upgraded before parsing; unknown keys are ignored.
        config ?: parseConfig<KeyCsrGeneratorConfig>(
                configParser.configFile,
                if (configParser.configIsOld) ::upgradeUtilities else null,
                null,
                UnknownConfigKeysPolicy.IGNORE::handle
        )
    }

    override fun executeCommand() {
        val csr = generateKeyAndCsr(parsedConfig.key, parsedConfig.keyStore, parsedConfig.subject)
        FileUtils.writeByteArrayToFile(parsedConfig.csrFile.toFile(), csr.encoded)
        consoleLogger.info("New CSR has been stored under: ${parsedConfig.csrFile}.")
    }
}

fun generateKeyAndCsr(keyConfig: LocalKeyConfig, keyStore: LocalKeyStoreConfig, subject: X500Name): PKCS10CertificationRequest {
    val signatureScheme = Crypto.findSignatureScheme(keyConfig.algorithm)
    val keyPair = Crypto.generateKeyPair(signatureScheme)
    val provider = Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)
    // The password is checked before the key store is loaded, so a missing password fails without
    // changing the store.
    val keyPassword = requireNotNull(keyConfig.password) { "Private key password needs to be specified." }
    keyStore.load(true).update {
        // The entry is stored with a one-certificate chain: a self-signed certificate for the new
        // key with a placeholder subject and validity argument 7300. The configured subject is
        // used only in the CSR.
        setPrivateKey(
                keyConfig.alias,
                keyPair.private,
                listOf(HsmX509Utilities.createCaCertificate(X500Name("CN=Dummy"), null, keyPair, signatureScheme.signatureName, keyPair.public, 7300, provider, isPrecertificate = false)),
                keyPassword
        )
    }
    consoleLogger.info("New key pair named ${keyConfig.alias} has been generated and stored in the local key store ${keyStore.file}.")
    // The request is signed with the new private key and carries its public key. The subject is
    // converted from the BouncyCastle X500Name to an X500Principal through its string form.
    return HsmX509Utilities.createCertificateSigningRequest(provider, X500Principal(subject.toString()), keyPair)

}
