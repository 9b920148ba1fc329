/*
 * Copies one private key and its certificate chain from a source keystore into a destination
 * keystore. The entry goes under the destination alias if one is given, or else under the source
 * alias. executeCommand validates the options first, then takes each password from the options or
 * prompts for it. It reads the entry from the source and writes it into the destination inside an
 * update block.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.utilities.readPassword
import net.corda.nodeapi.internal.crypto.X509KeyStore
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(
        name = "key-copier",
        header = ["Key copy tool"],
        description = ["This utility will copy private key with [srcalias] from provided source keystore and copy it to target keystore with the same alias, or [destalias] if provided."])
class KeyCopier : NetworkServicesTool() {
    @Mixin
    lateinit var keyCopierConfig: KeyCopierConfig

    override fun executeCommand() {
        keyCopierConfig.validate()

        // Setup keystore's passwords
        val srcPass = keyCopierConfig.sourcePassword ?: readPassword("Source key store password:")
        // Prompts only when the option was not given, and both prompts come before any file is
        // opened.
        val dstPass = keyCopierConfig.destinationPassword ?: readPassword("Destination key store password:")

        // Read source key/cert
        val srcKeystore = X509KeyStore.fromFile(keyCopierConfig.sourceFile, srcPass)
        // The source password opens both the keystore and the key entry.
        val srcPrivateKey = srcKeystore.getPrivateKey(keyCopierConfig.sourceAlias, srcPass)
        val srcCertChain = srcKeystore.getCertificateChain(keyCopierConfig.sourceAlias)

        // Copy to destination key store
        X509KeyStore.fromFile(keyCopierConfig.destinationFile, dstPass).update {
            val keyAlias = keyCopierConfig.destinationAlias ?: keyCopierConfig.sourceAlias
            // The destination password protects both the keystore and the new key entry.
            setPrivateKey(keyAlias, srcPrivateKey, srcCertChain, dstPass)
            consoleLogger.info("Added '$keyAlias' to keystore : ${keyCopierConfig.destinationFile}")
        }
    }

}
