/*
 * Gives Private Network subcommands a shared config and database, both built lazily on first
 * access. The config file path comes from the picocli mixin, so picocli must inject configParser
 * before config or database is read. Reading database forces config to parse first. Config errors
 * become IllegalArgumentException or IllegalStateException, so callers see one of these two
 * exception types.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.doorman.NetworkManagementServerConfig
import com.r3.corda.networkmanage.shared.persistence.configureNetworkMapDatabase
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions

import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.persistence.CordaPersistence

import picocli.CommandLine.Mixin

/**
 * Base class for Private Network subcommands managing the parsing and instantiation of the config and database.
 */
abstract class PrivateNetworkSubCommands : NetworkServicesTool() {
    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * With Kotlin's default lazy, an initializer that throws caches nothing, so the next access
     * reads and parses the file again.
     */
    val config: NetworkManagementServerConfig by lazy {
        val configFile = configParser.configFile
        val file = configFile.toFile()
        // These checks run first because setAllowMissing(true) would otherwise turn a missing file
        // into an empty config.
        require(file.exists()) { "Config file ${configFile.toAbsolutePath().normalize()} does not exist!" }
        require(file.canRead()) { "Config file ${configFile.toAbsolutePath().normalize()} is not readable" }
        try {
            val parsedConfig: Config = ConfigFactory.parseFile(configFile.toFile(),
                    ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
            logger.info(parsedConfig.renderWithoutPasswords())
            // Keys in the file that the config class doesn't know are ignored
            ConfigUtilities.parseAs(parsedConfig, NetworkManagementServerConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
        } catch (e: Exception) {
            // Substitution errors and missing fields become IllegalArgumentException with hints
            // for the user, and every other failure becomes IllegalStateException that keeps the
            // cause.
            when (e) {
                is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException(
                        "Config substitution error: ${e.message}.\n" +
                                "Look for \${some variable} entries in your config file and check if they are specified correctly")
                is ConfigException.Missing -> throw IllegalArgumentException(
                        "Config field missing: ${e.message}.\n" +
                                "Please consult configuration documentation. If you are attempting to run with an old config " +
                                "file then run with --config-is-old flag to coerce into new format.")
                else -> throw IllegalStateException("Error whilst parsing config.", e)
            }
        }
    }

    val database: CordaPersistence by lazy {
        // The database opens only on first access, so subcommands that never read it make no
        // connection.
        configureNetworkMapDatabase(config.dataSourceProperties, config.database)
    }
}
