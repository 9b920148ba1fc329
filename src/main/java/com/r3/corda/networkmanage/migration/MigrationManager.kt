package com.r3.corda.networkmanage.migration

import com.r3.corda.networkmanage.common.migration.MigrationType
import com.r3.corda.networkmanage.common.utils.logger
import net.corda.nodeapi.internal.persistence.CordaPersistence
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/**
 * Creates and checks the schema of a database of [type] in [schema] (the connection's default
 * schema when null).
 */
class MigrationManager(val type: MigrationType, val dataSourceProperties: Properties, val databaseConfig: DatabaseConfig, val schema: String?) {
    /** Creates [schema] if it is missing, and in it the tables of [type] that are missing. */
    fun migrate() {
        val target = schema
        CordaPersistence(dataSourceProperties, databaseConfig.copy(schema = null)).transaction {
            createStatement().use { statement ->
                if (target != null) {
                    statement.execute("CREATE SCHEMA IF NOT EXISTS ${quote(target)}")
                    schema = target
                }
                val script = MigrationManager::class.java.getResource(type.schemaScript)!!.readText()
                script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { statement.execute(it) }
            }
        }
    }

    /**
     * Checks that every table of [type] is in [schema]. A missing table throws when [failOnMissing],
     * and is logged otherwise.
     */
    fun validate(failOnMissing: Boolean) {
        val missing = CordaPersistence(dataSourceProperties, databaseConfig.copy(schema = schema)).transaction {
            val present = metaData.getTables(catalog, this.schema, "%", null).use { tables ->
                generateSequence { if (tables.next()) tables.getString("TABLE_NAME").uppercase() else null }.toSet()
            }
            type.tables - present
        }
        if (missing.isNotEmpty()) {
            val message = "Schema ${schema ?: "(default)"} lacks the $type tables $missing"
            if (failOnMissing) throw IllegalStateException(message) else logger.warn(message)
        }
    }

    private fun quote(identifier: String) = "\"" + identifier.replace("\"", "\"\"") + "\""
}
