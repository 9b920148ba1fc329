package com.r3.corda.networkmanage.utilities.tools.migration.doorman

import com.r3.corda.networkmanage.common.migration.LegacyDatabaseMigration
import com.r3.corda.networkmanage.common.migration.MigrationType
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/**
 * Moves the data of the legacy doorman database into the target's schema.
 */
class DoormanMigration(legacyDataSourceProperties: Properties, legacyDatabaseConfig: DatabaseConfig, targetDataSourceProperties: Properties, targetDatabaseConfig: DatabaseConfig)
    : LegacyDatabaseMigration(MigrationType.DOORMAN, legacyDataSourceProperties, legacyDatabaseConfig, targetDataSourceProperties, targetDatabaseConfig)
