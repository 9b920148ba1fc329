/*
 * Signs a certificate signing request as a command-line tool, with all input taken from a
 * configuration file. The configuration is either handed to the constructor or parsed from the
 * file named by the mixed-in argument parser. executeCommand reads the request, loads the
 * certificates store and passes both, with the key store and certificate settings, to
 * generateCertificate, which signs and stores the result.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.parseConfig
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.common.LocalCsrSignerConfig
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import org.apache.commons.io.FileUtils
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import picocli.CommandLine

/**
 * Signs the CSR from the configured file and stores the resulting certificate in the certificate store.
 */
@CommandLine.Command(name = "local-csr-signer",
        header = ["Local CSR signer"],
        description = [
            "The purpose of the CSR Signing Tool is to provide means for csr signing.\n" +
            "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
            "to the tool from the provided configuration file.\n" +
            "For more information see: `Local Certificate Signing Tool` documentation."
        ])
class CsrSigner(config: LocalCsrSignerConfig? = null) : NetworkServicesTool() {
    @CommandLine.Mixin
    lateinit var configParser : ConfigFilePathArgsParser
    /**
     * Lazy so that configParser, which the command-line framework fills in after construction, is
     * read only on first use; a non-null constructor config skips file parsing entirely. The
     * upgrade step runs only for old-format files, and unknown keys are ignored rather than
     * rejected.
     */
    val parsedConfig by lazy {
        config ?: parseConfig<LocalCsrSignerConfig>(
                configParser.configFile,
                if (configParser.configIsOld) ::upgradeUtilities else null,
                null,
                UnknownConfigKeysPolicy.IGNORE::handle)
    }

    override fun executeCommand() {

        // The whole file is read as raw bytes and handed to the PKCS#10 parser, so it must hold
        // the encoded request itself.
        val csr = JcaPKCS10CertificationRequest(FileUtils.readFileToByteArray(parsedConfig.csrFile.toFile()))
        // The store is loaded before signing so that the new certificate can be written into it
        // under the configured alias.
        val certsStore = parsedConfig.certificatesStore.loadCertificatesStore(true)
        generateCertificate(
                parsedConfig.keyStore,
                certsStore,
                parsedConfig.certificatesStore.certificateAlias,
                parsedConfig.certificate,
                csr
        )
    }
}
