/*
 * Picocli option holder that tools embed as a mixin to get the config file path and the old-format
 * flag.
 */
package com.r3.corda.networkmanage.shared.utils

import picocli.CommandLine.Option
import java.nio.file.Path

/** The config file options shared by the tools. */
class ConfigFilePathArgsParser {
    /**
     * Because the option is required, picocli refuses the command line before the tool runs.
     */
    @Option(names = ["-f", "--config-file"], required = true, description = ["The path to the config file."])
    lateinit var configFile: Path

    @Option(names = ["--config-is-old"], description = ["Set this if the config file is in the old format and needs upgrading."])
    var configIsOld: Boolean = false
}
