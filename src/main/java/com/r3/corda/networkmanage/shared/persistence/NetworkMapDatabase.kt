package com.r3.corda.networkmanage.shared.persistence

import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.migration.MigrationManager
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/**
 * The network map's database. With [DatabaseConfig.runMigration] its schema is created first, in
 * [DatabaseConfig.schema] when one is named.
 */
fun configureNetworkMapDatabase(dataSourceProperties: Properties, databaseConfig: DatabaseConfig): CordaPersistence {
    if (databaseConfig.runMigration) {
        MigrationManager(MigrationType.NETWORK_MAP, dataSourceProperties, databaseConfig, databaseConfig.schema).migrate()
    }
    return CordaPersistence(dataSourceProperties, databaseConfig)
}
