/*
 * Tests the jira-validate command against a JiraStandInServer that knows user alice with password
 * secret and project SEC. validate puts a fixed host line in front of the given config, runs the
 * command in this JVM and returns its exit code. doorman() builds the doorman section with
 * overridable fields, so each failure case changes just one field from the accepted settings.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.shared.errors.JiraValidateExitFlags
import com.r3.corda.networkmanage.utilities.runToolCommand
import jirastandin.JiraStandInServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class JiraValidatorTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Created with port 0; the tests use the port it reports through jira.port.
     */
    private val jira = JiraStandInServer(0, mapOf("alice" to "secret"), setOf("SEC"))

    @AfterEach
    fun stop() = jira.close()

    private fun validate(config: String): Int {
        val file = dir.resolve("server.conf").apply { writeText("address.host = \"127.0.0.1\"\n$config") }
        return runToolCommand(arrayOf("jira-validate", "-f", file.toString()))
    }

    private fun doorman(address: String = "http://127.0.0.1:${jira.port}", project: String = "SEC", user: String = "alice", password: String = "secret") =
            """doorman { ezmListener.port = 1, workflow.config { address = "$address", projectCode = "$project", username = "$user", password = "$password" } }"""

    @Test
    fun `jira-validate accepts the doorman's Jira settings and keeps its password out of the log`() {
        val log = detailLog { assertEquals(0, validate(doorman())) }
        assertTrue("alice" in log && "secret" !in log, log)
    }

    @Test
    fun `each failure ends with its own exit flag`() {
        // A socket is opened and closed at once to get a local port number that nothing is
        // expected to listen on.
        val closedPort = ServerSocket(0).use { it.localPort }
        mapOf(JiraValidateExitFlags.NotConfiguredAsDoorman to "",
                JiraValidateExitFlags.JiraNotConfigured to "doorman { ezmListener.port = 1, workflow.config {} }",
                JiraValidateExitFlags.InvalidUser to doorman(user = "bob"),
                JiraValidateExitFlags.InvalidPassword to doorman(password = "wrong"),
                JiraValidateExitFlags.InvalidProject to doorman(project = "NOPE"),
                JiraValidateExitFlags.InvalidUrl to doorman(address = "http://jira.invalid"),
                JiraValidateExitFlags.UnknownError to doorman(address = "http://127.0.0.1:$closedPort")
        ).forEach { (flag, config) -> assertEquals(flag.ordinal, validate(config), flag.name) }
    }
}
