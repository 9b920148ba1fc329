// Stand-in for the node API's persistence layer: JDBC connections to the database that the
// data source properties name (dataSource.url, dataSource.user, dataSource.password), one
// transaction at a time, on the schema that DatabaseConfig names.
package net.corda.nodeapi.internal.persistence

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties

data class DatabaseConfig(val runMigration: Boolean = false, val schema: String? = null)

class CordaPersistence(private val dataSourceProperties: Properties, val databaseConfig: DatabaseConfig) {
    /** Runs [statement] in one transaction: committed when it returns, rolled back when it throws. */
    fun <T> transaction(statement: Connection.() -> T): T = DriverManager.getConnection(
            dataSourceProperties.getProperty("dataSource.url"),
            dataSourceProperties.getProperty("dataSource.user", ""),
            dataSourceProperties.getProperty("dataSource.password", "")).use { connection ->
        connection.autoCommit = false
        databaseConfig.schema?.let { connection.schema = it }
        try {
            connection.statement().also { connection.commit() }
        } catch (e: Exception) {
            connection.rollback()
            throw e
        }
    }
}
