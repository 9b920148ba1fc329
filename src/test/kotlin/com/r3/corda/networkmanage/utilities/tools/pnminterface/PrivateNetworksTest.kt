/*
 * Tests the private-networks command's new, list, add and move-to-public subcommands against an H2
 * network map database. Every run rewrites server.conf from the current doormanPort, so setting
 * that field before run adds the doorman to the config. Runs with -l work on the database alone,
 * and runs without it are checked both when the config names a doorman and when it does not.
 * Results are read straight from the database through sql, and printed output is captured from
 * System.out.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.utilities.runToolCommand
import com.r3.corda.networkmanage.utilities.tools.detailLog
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import servicesstandin.ServiceKind
import servicesstandin.StandInService
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PrivateNetworksTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, so the URL is built only after dir is injected.
     */
    private val url by lazy { "jdbc:h2:file:$dir/nm" }
    /** The port of the doorman that the config names; none: the config has no network map section. */
    private var doormanPort: Int? = null
    /**
     * Rewritten on every access; a null doormanPort leaves out the networkMap section.
     */
    private val config get() = dir.resolve("server.conf").toFile().apply {
        // db-secret is the password that the list test must not find in the log.
        writeText("address { host = localhost }\ndataSourceProperties { \"dataSource.url\" = \"$url\", \"dataSource.user\" = sa, \"dataSource.password\" = db-secret }\ndatabase { runMigration = true }\n" +
                (doormanPort?.let { "networkMap { ezmListener { port = 1 }, doorman { host = \"127.0.0.1\", port = $it } }" } ?: ""))
    }.path
    private val bank = "O=Bank,L=London,C=GB"

    private fun run(vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            // Returns the exit code and the printed text together; -f and the config path follow
            // the subcommand's own arguments.
            return runToolCommand(arrayOf("private-networks", *args, "-f", config)) to out.toString()
        } finally {
            System.setOut(console)
        }
    }

    /** Runs [query] with [values], and returns the first column of its first row, if it has rows. */
    private fun sql(query: String, vararg values: Any?): String? = DriverManager.getConnection(url, "sa", "db-secret").use { connection ->
        connection.prepareStatement(query).use { statement ->
            values.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            // execute is true only when a result set comes back, so an INSERT gives null; for a
            // query, the first column of the first row is read.
            if (statement.execute()) statement.resultSet.use { it.next(); it.getString(1) } else null
        }
    }

    /**
     * Creates the network with -l and returns the 36-character id printed after "Network - ".
     */
    private fun newNetwork(name: String): String =
            Regex("Network - ([0-9a-f-]{36})").find(run("new", "-n", name, "-l").second)!!.groupValues[1]

    /**
     * Records the bank's node info; a null network leaves it in the public network.
     */
    private fun publish(network: String?) = sql("INSERT INTO node_info (node_name, signed_node_info, private_network) VALUES (?, X'00', ?)", bank, network)

    private fun networkOf(): String? = sql("SELECT private_network FROM node_info WHERE node_name = ?", bank)

    @Test
    fun `new -l stores the network in the network map database`() {
        val (code, _) = run("new", "-n", "Customer UAT", "-a", "-l")
        assertEquals(0, code)
        // Name and flag are joined in SQL; -a stores auto-enrolment as TRUE.
        assertEquals("Customer UAT TRUE", sql("SELECT name || ' ' || allow_auto_enrolment FROM private_network"))
    }

    @Test
    fun `list shows each network's id, name and auto-enrolment, and keeps the database password out of the log`() {
        val id = newNetwork("Local")
        val log = detailLog {
            val (code, out) = run("list")
            assertEquals(0, code)
            // Local was created without -a, so its line shows false after the id and name.
            assertTrue(Regex("$id Local +false").containsMatchIn(out), out)
        }
        // The log mentions the dataSource.user key but never the password value.
        assertTrue("dataSource.user" in log && "db-secret" !in log, log)
    }

    @Test
    fun `add -l moves a published node into the network`() {
        val id = newNetwork("Local")
        publish(null)
        assertEquals(0, run("add", "-i", id, "-n", bank, "-l").first)
        assertEquals(id, networkOf())
    }

    @Test
    fun `move-to-public -l takes a node out of its private network`() {
        publish(newNetwork("Local"))
        assertEquals(0, run("move-to-public", "-n", bank, "-l").first)
        assertNull(networkOf())
    }

    @Test
    fun `add -l refuses an unknown network and a node that has not published its node info`() {
        val id = newNetwork("Local")
        // An id that was never created is refused with exit 1 and a message.
        val unknown = run("add", "-i", "00000000-0000-0000-0000-000000000000", "-n", bank, "-l")
        assertEquals(1, unknown.first)
        assertTrue("Cannot find a private network with ID" in unknown.second, unknown.second)
        // With a real network, a bank that has not published node info is refused with 1 as well.
        val unpublished = run("add", "-i", id, "-n", bank, "-l")
        assertEquals(1, unpublished.first)
        assertTrue("Node info not published yet for node $bank" in unpublished.second, unpublished.second)
        // move-to-public also fails with 1 for the unpublished node.
        assertEquals(1, run("move-to-public", "-n", bank, "-l").first)
    }

    @Test
    fun `without -l a config with no doorman section is refused before the database changes`() {
        val id = newNetwork("Local")
        publish(id)
        // Each subcommand without -l exits 1 because the config names no doorman.
        for (args in listOf(arrayOf("new", "-n", "Other"), arrayOf("add", "-i", id, "-n", bank), arrayOf("move-to-public", "-n", bank))) {
            val (code, out) = run(*args)
            assertEquals(1, code)
            assertTrue("the Network Map config must specify the doorman details" in out, out)
        }
        // Still one network and the node still in it, so no refused command wrote anything.
        assertEquals("1", sql("SELECT COUNT(*) FROM private_network"))
        assertEquals(id, networkOf())
    }

    @Test
    fun `with the doorman, networks are created at both and nodes are mapped at the doorman first`() {
        StandInService(ServiceKind.DOORMAN, 0).use { doorman ->
            doormanPort = doorman.port
            val (code, out) = run("new", "-n", "Customer UAT", "-a")
            assertEquals(0, code, out)
            val id = Regex("Network - ([0-9a-f-]{36})").find(out)!!.groupValues[1]
            assertEquals("Customer UAT", sql("SELECT name FROM private_network WHERE network_id = ?", id))
            // With the doorman, an unpublished node still gives exit 0 and only prints the
            // message.
            val unpublished = run("add", "-i", id, "-n", bank)
            assertEquals(0, unpublished.first)
            assertTrue("Node info not published yet for node $bank" in unpublished.second, unpublished.second)
            publish(null)
            // Once node info exists, add maps the node to the network in the database.
            assertEquals(0, run("add", "-i", id, "-n", bank).first)
            assertEquals(id, networkOf())
            assertEquals(0, run("move-to-public", "-n", bank).first)
            assertNull(networkOf())
            // A network that only the database knows: the doorman's error reply stops the command.
            val refused = run("add", "-i", newNetwork("Local"), "-n", bank)
            assertEquals(1, refused.first)
            assertTrue("Doorman request to update node mapping failed: Unknown private network" in refused.second, refused.second)
            // The database mapping stays public after the doorman refuses.
            assertNull(networkOf())
        }
    }
}
