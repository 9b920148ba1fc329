/*
 * Shared flow for the migration commands: subclasses supply the parsed config and the Migration,
 * and executeCommand runs the migration and then validates the target schema.
 */
package com.r3.corda.networkmanage.utilities.tools.migration

import com.r3.corda.networkmanage.common.migration.Migration
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.migration.MigrationManager
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool

/**
 * A base class for migration tools.
 */
abstract class MigrationTool : NetworkServicesTool() {

    /**
     * Validation runs only after run() returns normally. A failure in either step is printed to
     * the console and rethrown, so the command still fails.
     */
    override fun executeCommand() {
        val config = getParsedConfig()
        val migration = getMigration()
        try {
            migration.run()
            MigrationManager(migration.type,
                    config.targetDataSourceProperties,
                    config.targetDatabaseConfig,
                    migration.targetSchema).also {
                it.validate(true)
            }
            consoleLogger.info("Migrations completed successfully.")
        } catch (e: Exception) {
            consoleLogger.error("Error while executing migrations: ${e.message}")
            throw e
        }
    }

    protected abstract fun getParsedConfig(): MigrationToolConfig

    protected abstract fun getMigration(): Migration

}
