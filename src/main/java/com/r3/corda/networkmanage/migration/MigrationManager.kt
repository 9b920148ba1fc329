package com.r3.corda.networkmanage.migration

import com.r3.corda.networkmanage.common.migration.MigrationType
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

// SKELETON
class MigrationManager(val type: MigrationType, val dataSourceProperties: Properties, val databaseConfig: DatabaseConfig, val schema: String?) {
    fun validate(failOnMissing: Boolean): Unit = TODO()
}
