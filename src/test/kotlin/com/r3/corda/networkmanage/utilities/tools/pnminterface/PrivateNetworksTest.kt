package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.utilities.runToolCommand
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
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

    private val url by lazy { "jdbc:h2:file:$dir/nm" }
    private val config by lazy {
        dir.resolve("server.conf").toFile().apply {
            writeText("address { host = localhost }\ndataSourceProperties { \"dataSource.url\" = \"$url\" }\ndatabase { runMigration = true }\n")
        }.path
    }
    private val bank = "O=Bank,L=London,C=GB"

    private fun run(vararg args: String): Pair<Int, String> {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            return runToolCommand(arrayOf("private-networks", *args, "-f", config)) to out.toString()
        } finally {
            System.setOut(console)
        }
    }

    /** Runs [query] with [values], and returns the first column of its first row, if it has rows. */
    private fun sql(query: String, vararg values: Any?): String? = DriverManager.getConnection(url).use { connection ->
        connection.prepareStatement(query).use { statement ->
            values.forEachIndexed { i, value -> statement.setObject(i + 1, value) }
            if (statement.execute()) statement.resultSet.use { it.next(); it.getString(1) } else null
        }
    }

    private fun newNetwork(name: String): String =
            Regex("Network - ([0-9a-f-]{36})").find(run("new", "-n", name, "-l").second)!!.groupValues[1]

    private fun publish(network: String?) = sql("INSERT INTO node_info (node_name, signed_node_info, private_network) VALUES (?, X'00', ?)", bank, network)

    private fun networkOf(): String? = sql("SELECT private_network FROM node_info WHERE node_name = ?", bank)

    @Test
    fun `new -l stores the network in the network map database`() {
        val (code, _) = run("new", "-n", "Customer UAT", "-a", "-l")
        assertEquals(0, code)
        assertEquals("Customer UAT TRUE", sql("SELECT name || ' ' || allow_auto_enrolment FROM private_network"))
    }

    @Test
    fun `list shows each network's id, name and auto-enrolment`() {
        val id = newNetwork("Local")
        val (code, out) = run("list")
        assertEquals(0, code)
        assertTrue(Regex("$id Local +false").containsMatchIn(out), out)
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
        val unknown = run("add", "-i", "00000000-0000-0000-0000-000000000000", "-n", bank, "-l")
        assertEquals(1, unknown.first)
        assertTrue("Cannot find a private network with ID" in unknown.second, unknown.second)
        val unpublished = run("add", "-i", id, "-n", bank, "-l")
        assertEquals(1, unpublished.first)
        assertTrue("Node info not published yet for node $bank" in unpublished.second, unpublished.second)
        assertEquals(1, run("move-to-public", "-n", bank, "-l").first)
    }

    @Test
    fun `without -l a config with no doorman section is refused before the database changes`() {
        val id = newNetwork("Local")
        publish(id)
        for (args in listOf(arrayOf("new", "-n", "Other"), arrayOf("add", "-i", id, "-n", bank), arrayOf("move-to-public", "-n", bank))) {
            val (code, out) = run(*args)
            assertEquals(1, code)
            assertTrue("the Network Map config must specify the doorman details" in out, out)
        }
        assertEquals("1", sql("SELECT COUNT(*) FROM private_network"))
        assertEquals(id, networkOf())
    }
}
