/*
 * Picocli options of the key copier. validate runs before copying, and any password left null is
 * asked for later.
 */
package com.r3.corda.networkmanage.utilities.tools

import picocli.CommandLine.Option
import java.nio.file.Files
import java.nio.file.Path

/** The options of the key copier; absent passwords are asked for on the console. */
class KeyCopierConfig {
    @Option(names = ["--srckeystore"], required = true, description = ["The source key store file."])
    lateinit var sourceFile: Path

    @Option(names = ["--srcstorepass"], description = ["The source key store password."])
    var sourcePassword: String? = null

    @Option(names = ["--srcalias"], required = true, description = ["The alias of the key to copy."])
    lateinit var sourceAlias: String

    @Option(names = ["--destkeystore"], required = true, description = ["The destination key store file."])
    lateinit var destinationFile: Path

    @Option(names = ["--deststorepass"], description = ["The destination key store password."])
    var destinationPassword: String? = null

    /**
     * When this is null, the key is stored under sourceAlias.
     */
    @Option(names = ["--destalias"], description = ["The alias under which the key is stored; the source alias if absent."])
    var destinationAlias: String? = null

    /**
     * This only checks that both files exist as regular files. The destination key store is never
     * created here, so it must exist beforehand, and a missing file fails with
     * IllegalArgumentException.
     */
    fun validate() {
        require(Files.isRegularFile(sourceFile)) { "Source key store $sourceFile does not exist." }
        require(Files.isRegularFile(destinationFile)) { "Destination key store $destinationFile does not exist." }
    }
}
