package com.r3.corda.networkmanage.utilities.tools.migration.networkmap

import com.r3.corda.networkmanage.common.migration.LegacyDatabaseMigration
import com.r3.corda.networkmanage.common.migration.MigrationType
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/**
 * Moves the data of the legacy network map database into the target's schema.
 */
class NetworkMapMigration(legacyDataSourceProperties: Properties, legacyDatabaseConfig: DatabaseConfig, targetDataSourceProperties: Properties, targetDatabaseConfig: DatabaseConfig)
    : LegacyDatabaseMigration(MigrationType.NETWORK_MAP, legacyDataSourceProperties, legacyDatabaseConfig, targetDataSourceProperties, targetDatabaseConfig)
