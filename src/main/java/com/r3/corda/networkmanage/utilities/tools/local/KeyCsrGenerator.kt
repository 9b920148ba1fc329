package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.parseConfig
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import org.apache.commons.io.FileUtils
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(name = "local-key-csr-generator", header = ["Local Key and CSR generator"], description = [
    "The purpose of the Local Key and CSR Generation Tool is to provide means for corda certificate hierarchy generation locally.\n" +
    "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
    "to the tool from the provided configuration file.\n" +
    "For more information see: `Local Key and CSR Generation Tool` documentation."]
)
/**
 * A non-null config is used as-is, so the config file arguments are then never consulted.
 */
class KeyCsrGenerator(config: KeyCsrGeneratorConfig? = null) : NetworkServicesTool() {

    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * Lazy so that picocli has filled the lateinit configParser before it is read; an injected
     * config skips file parsing entirely.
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
        // Writes the encoded CSR bytes, creating missing parent directories and replacing any
        // existing file at that path.
        FileUtils.writeByteArrayToFile(parsedConfig.csrFile.toFile(), csr.encoded)
        consoleLogger.info("New CSR has been stored under: ${parsedConfig.csrFile}.")
    }
}
