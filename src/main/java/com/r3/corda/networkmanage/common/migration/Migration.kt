package com.r3.corda.networkmanage.common.migration

import com.r3.corda.networkmanage.migration.MigrationManager
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/**
 * The kinds of database: [schemaScript] is the resource that creates one's schema, and [tables]
 * are its tables, each after those it refers to.
 */
enum class MigrationType(val schemaScript: String, val tables: List<String>) {
    DOORMAN("/migration/doorman-schema.sql", listOf("PRIVATE_NETWORK", "NODE_MAPPING", "CERTIFICATE_SIGNING_REQUEST")),
    NETWORK_MAP("/migration/network-map-schema.sql", listOf("PRIVATE_NETWORK", "NODE_INFO"))
}

/**
 * Moves the data of a legacy database of [type] into [targetSchema].
 */
interface Migration {
    val type: MigrationType
    val targetSchema: String?
    fun run()
}

/**
 * A migration that copies the legacy database of [type], read as it is, into the target's schema,
 * which is created first when the target's config says runMigration.
 */
abstract class LegacyDatabaseMigration(override val type: MigrationType,
        private val legacyDataSourceProperties: Properties,
        private val legacyDatabaseConfig: DatabaseConfig,
        private val targetDataSourceProperties: Properties,
        private val targetDatabaseConfig: DatabaseConfig) : Migration {
    override val targetSchema: String? get() = targetDatabaseConfig.schema

    override fun run() {
        if (targetDatabaseConfig.runMigration) {
            MigrationManager(type, targetDataSourceProperties, targetDatabaseConfig, targetSchema).migrate()
        }
        copyTables(CordaPersistence(legacyDataSourceProperties, legacyDatabaseConfig),
                CordaPersistence(targetDataSourceProperties, targetDatabaseConfig))
    }

    /** Copies every row of the tables of [type], in one transaction on each database. */
    private fun copyTables(legacy: CordaPersistence, target: CordaPersistence) = target.transaction {
        val targetConnection = this
        legacy.transaction {
            for (table in type.tables) {
                createStatement().use { select ->
                    val rows = select.executeQuery("SELECT * FROM $table")
                    val columns = (1..rows.metaData.columnCount).map { rows.metaData.getColumnName(it) }
                    val insert = "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})"
                    targetConnection.prepareStatement(insert).use { statement ->
                        while (rows.next()) {
                            columns.indices.forEach { statement.setObject(it + 1, rows.getObject(it + 1)) }
                            statement.executeUpdate()
                        }
                    }
                }
            }
        }
    }
}
