/*
 * Holds the legacy source and target connection settings; by default only the target database
 * config has runMigration enabled.
 */
package com.r3.corda.networkmanage.utilities.tools.migration

import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

data class MigrationToolConfig(
        val legacyDataSourceProperties: Properties,
        val legacyDatabaseConfig: DatabaseConfig = DatabaseConfig(runMigration = false),
        val targetDataSourceProperties: Properties,
        val targetDatabaseConfig: DatabaseConfig = DatabaseConfig(runMigration = true))
