package com.r3.corda.networkmanage.utilities.tools.migration.networkmap

import com.r3.corda.networkmanage.common.migration.Migration
import com.r3.corda.networkmanage.common.migration.MigrationType
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

// SKELETON
class NetworkMapMigration(legacyDataSourceProperties: Properties, legacyDatabaseConfig: DatabaseConfig, targetDataSourceProperties: Properties, targetDatabaseConfig: DatabaseConfig) : Migration {
    override val type: MigrationType get() = TODO()
    override val targetSchema: String? get() = TODO()
    override fun run(): Unit = TODO()
}
