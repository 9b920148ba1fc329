/*
 * Picocli command that copies legacy Network Map database data into a separate schema by building
 * a NetworkMapMigration for the MigrationTool flow. A config passed to the constructor takes
 * precedence; otherwise the HOCON file named by the ConfigFilePathArgsParser mixin is validated,
 * parsed, resolved and mapped onto MigrationToolConfig. The resolved config is logged with the
 * legacy and target data source properties removed. Because getMigration calls getParsedConfig
 * too, a file-based run parses and logs the file once per call.
 */
package com.r3.corda.networkmanage.utilities.tools.migration

import com.r3.corda.networkmanage.common.migration.Migration
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.migration.networkmap.NetworkMapMigration
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine

@CommandLine.Command(
        name = "network-map-migration",
        header = ["Network Map Database Schema Migration Tool"],
        description = ["This tool allows for migration of the Legacy Network Map database data to a separate schema."]
)
class NetworkMapMigrationTool(private val config: MigrationToolConfig? = null) : MigrationTool() {

    /**
     * Picocli populates this option holder. It is only dereferenced when config is null, and it
     * throws if it is accessed before parsing has set it.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    override fun getParsedConfig(): MigrationToolConfig {
        return if (config != null) {
            config
        } else {
            val path = configParser.configFile
            val file = path.toFile()
            // These checks come first because the parse allows a missing file and would otherwise
            // return an empty config without reporting an error.
            when {
                !file.exists() -> throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} does not exist!")
                !file.canRead() -> throw IllegalArgumentException("Config file ${path.toAbsolutePath().normalize()} is not readable")
            }

            try {
                val config = ConfigFactory.parseFile(path.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                val resolvedConfig = config.resolve()
                // Data source properties may hold credentials, so they are left out of the log
                logger.info(resolvedConfig.withoutPath("legacyDataSourceProperties").withoutPath("targetDataSourceProperties").root().render(ConfigRenderOptions.defaults()))
                // Passing the IGNORE policy means keys with no MigrationToolConfig field do not
                // cause the mapping to fail.
                return ConfigUtilities.parseAs(resolvedConfig, MigrationToolConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Substitution errors and missing fields are rethrown as IllegalArgumentException
                // with guidance for the user. Anything else becomes IllegalStateException with the
                // original exception attached.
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
        return NetworkMapMigration(
                config.legacyDataSourceProperties,
                config.legacyDatabaseConfig,
                config.targetDataSourceProperties,
                config.targetDatabaseConfig
        )
    }
}
