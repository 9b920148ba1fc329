/*
 * Picocli command that moves legacy Doorman database data into a separate schema by handing a
 * DoormanMigration to the shared MigrationTool flow. The config comes from the constructor or,
 * when that is null, from a HOCON file whose path the ConfigFilePathArgsParser mixin supplies. A
 * file config is checked for existence and readability, resolved, logged without the two data
 * source property blocks, and mapped onto MigrationToolConfig. getMigration calls getParsedConfig
 * itself, so without an injected config each call reads and logs the file again.
 */
package com.r3.corda.networkmanage.utilities.tools.migration

import com.r3.corda.networkmanage.common.migration.Migration
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.migration.doorman.DoormanMigration
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine

@CommandLine.Command(
        name = "doorman-migration",
        header = ["Doorman Database Schema Migration Tool"],
        description = ["This tool allows for migration of the Legacy Doorman database data to a separate schema."]
)
class DoormanMigrationTool(private val config: MigrationToolConfig? = null) : MigrationTool() {

    /**
     * Picocli fills this in from the command line. It is read only when no config was passed in,
     * and it must be set before then or the lateinit access throws.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    override fun getParsedConfig(): MigrationToolConfig {
        return if (config != null) {
            config
        } else {
            val path = configParser.configFile
            val file = path.toFile()
            // Both checks run before parsing, so a bad path gives a clear IllegalArgumentException
            // rather than the empty config that the allow-missing option would yield.
            when {
                !file.exists() -> throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} does not exist!")
                !file.canRead() -> throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} is not readable")
            }

            try {
                val config = ConfigFactory.parseFile(path.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                val resolvedConfig = config.resolve()
                // Data source properties may hold credentials, so they are left out of the log
                logger.info(resolvedConfig.withoutPath("legacyDataSourceProperties").withoutPath("targetDataSourceProperties").root().render(ConfigRenderOptions.defaults()))
                // The IGNORE policy lets keys that have no matching MigrationToolConfig field pass
                // without failing the mapping.
                return ConfigUtilities.parseAs(resolvedConfig, MigrationToolConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Unresolved substitutions and absent required keys become
                // IllegalArgumentException with a hint for the user. Any other failure is wrapped
                // in IllegalStateException that keeps the cause.
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                            "Look for \${some variable} entries in your config file and check if they are specified correctly")
                    is ConfigException.Missing -> throw IllegalArgumentException("Config field missing: ${e.message}.\n" +
                            "Please consult configuration documentation. If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
                    else -> throw IllegalStateException("Error whilst parsing config.", e)
                }
            }
        }
    }

    override fun getMigration(): Migration {
        val config = getParsedConfig()
        return DoormanMigration(
                config.legacyDataSourceProperties,
                config.legacyDatabaseConfig,
                config.targetDataSourceProperties,
                config.targetDatabaseConfig
        )
    }
}
