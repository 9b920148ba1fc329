/*
 * Tests the doorman-migration and network-map-migration commands. Each test fills a legacy H2 file
 * database with SQL, runs a command in this JVM and reads the copied rows from the target
 * database's "moved" schema. migrate writes the config and captures System.out while the command
 * runs, since both the success and the error messages are printed there. execute and rows each
 * open their own JDBC connection to the files in dir.
 */
package com.r3.corda.networkmanage.utilities.tools.migration

import com.r3.corda.networkmanage.utilities.runToolCommand
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MigrationToolTest {
    @TempDir
    lateinit var dir: Path

    /** Runs [command] from the legacy database to the "moved" schema of the target one, expects [code], and returns its output. */
    private fun migrate(command: String, code: Int = 0): String {
        val config = dir.resolve("migration.conf").toFile().apply {
            // Both databases are H2 files in dir; the assertions read target tables under the
            // quoted, lower-case schema name "moved", since H2 upper-cases unquoted names.
            writeText("legacyDataSourceProperties { \"dataSource.url\" = \"jdbc:h2:file:$dir/legacy\" }\n" +
                    "targetDataSourceProperties { \"dataSource.url\" = \"jdbc:h2:file:$dir/target\" }\n" +
                    "targetDatabaseConfig { runMigration = true, schema = moved }\n")
        }
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush sends each print straight to out; finally restores the console even when the
        // assertion fails, so later output is not lost.
        System.setOut(PrintStream(out, true))
        try {
            assertEquals(code, runToolCommand(arrayOf(command, "-f", config.path)))
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    /**
     * All statements run in order on one connection, and both connection and statement are closed
     * afterwards.
     */
    private fun execute(database: String, vararg statements: String) = DriverManager.getConnection("jdbc:h2:file:$dir/$database").use { connection ->
        connection.createStatement().use { statement -> statements.forEach { statement.execute(it) } }
    }

    /**
     * Collects the first column of every row as text, in result order, until next() returns false.
     */
    private fun rows(query: String): List<String> = DriverManager.getConnection("jdbc:h2:file:$dir/target").use { connection ->
        connection.createStatement().executeQuery(query).use { generateSequence { if (it.next()) it.getString(1) else null }.toList() }
    }

    /**
     * One private network named UAT with a fixed UUID, which the node rows in each test reference.
     */
    private val privateNetwork = arrayOf("CREATE TABLE private_network (network_id VARCHAR(36) PRIMARY KEY, name VARCHAR(255), allow_auto_enrolment BOOLEAN)",
            "INSERT INTO private_network VALUES ('11111111-1111-1111-1111-111111111111', 'UAT', TRUE)")

    @Test
    fun `doorman-migration copies the doorman rows into the target schema`() {
        execute("legacy", *privateNetwork,
                "CREATE TABLE node_mapping (node_name VARCHAR(255) PRIMARY KEY, private_network VARCHAR(36))",
                "INSERT INTO node_mapping VALUES ('O=Bank,L=London,C=GB', '11111111-1111-1111-1111-111111111111')",
                "CREATE TABLE certificate_signing_request (request_id VARCHAR(64), legal_name VARCHAR(255), request_bytes BLOB, " +
                        "status VARCHAR(32), remark VARCHAR(255), certificate_path BLOB, modified_at TIMESTAMP)",
                "INSERT INTO certificate_signing_request VALUES ('r1', 'O=Bank,L=London,C=GB', X'01', 'APPROVED', NULL, X'02', CURRENT_TIMESTAMP)")
        // The success message is checked first, then each copied table in the target schema.
        assertTrue("Migrations completed successfully." in migrate("doorman-migration"))
        assertEquals(listOf("UAT"), rows("SELECT name FROM \"moved\".private_network"))
        assertEquals(listOf("11111111-1111-1111-1111-111111111111"), rows("SELECT private_network FROM \"moved\".node_mapping"))
        assertEquals(listOf("APPROVED"), rows("SELECT status FROM \"moved\".certificate_signing_request"))
    }

    @Test
    fun `network-map-migration copies the network map rows into the target schema`() {
        execute("legacy", *privateNetwork,
                "CREATE TABLE node_info (node_name VARCHAR(255) PRIMARY KEY, signed_node_info BLOB, private_network VARCHAR(36))",
                "INSERT INTO node_info VALUES ('O=Bank,L=London,C=GB', X'01', '11111111-1111-1111-1111-111111111111')")
        assertTrue("Migrations completed successfully." in migrate("network-map-migration"))
        assertEquals(listOf("UAT"), rows("SELECT name FROM \"moved\".private_network"))
        assertEquals(listOf("11111111-1111-1111-1111-111111111111"), rows("SELECT private_network FROM \"moved\".node_info"))
    }

    @Test
    fun `a legacy database without the tables is reported as an error`() {
        execute("legacy", *privateNetwork)
        val out = migrate("network-map-migration", code = 1)
        // Without node_info the command exits 1 and prints H2's error, which shows the table name
        // in upper case.
        assertTrue("Error while executing migrations: Table \"NODE_INFO\" not found" in out, out)
    }
}
