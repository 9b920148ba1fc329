/*
 * Tests the server-health-check and client-health-check commands by building HOCON configs from
 * the ports that the StandInService instances report, then asserting on the exit code and the
 * printed output of each run. The services map is built fresh for each test instance and closed
 * after each test. This keeps every config tied to the ports of the current test. assertPinged
 * checks every ServiceKind, so it catches both a missing ping and an unexpected one.
 */
package com.r3.corda.networkmanage.utilities.tools

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import servicesstandin.ServiceKind
import servicesstandin.ServiceKind.DOORMAN
import servicesstandin.ServiceKind.NETWORK_MAP
import servicesstandin.ServiceKind.REVOCATION
import servicesstandin.StandInService
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The health checks end with exitProcess, so each runs in a child JVM against stand-in services on free local ports. */
class HealthCheckTest {
    @TempDir
    lateinit var dir: Path
    /**
     * One StandInService per ServiceKind, each created with port 0; tests read the actual port
     * back through port().
     */
    private val services = ServiceKind.values().associateWith { StandInService(it, 0) }

    @AfterEach
    fun stop() = services.values.forEach { it.close() }

    private fun port(kind: ServiceKind) = services.getValue(kind).port

    /** Runs [command] with the detail log on the console too, and expects it to end with [code]. */
    private fun run(command: String, config: String, code: Int = 0): String {
        val file = dir.resolve("$command.conf").apply { writeText(config) }
        // This logback config prints every INFO message, formatted as the bare message, to the
        // console, so the detail log ends up in the captured output.
        val log = dir.resolve("logback.xml").apply { writeText("""<configuration><appender name="OUT" class="ch.qos.logback.core.ConsoleAppender">
            <encoder><pattern>%msg%n</pattern></encoder></appender><root level="INFO"><appender-ref ref="OUT"/></root></configuration>""") }
        // The child uses the same java binary and classpath as the test, so it runs the same
        // compiled classes; stderr is merged into stdout so errors appear in output too.
        val process = ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dlogback.configurationFile=$log",
                "-cp", System.getProperty("java.class.path"), "com.r3.corda.networkmanage.utilities.ToolCommandKt",
                command, "-f", file.toString()).redirectErrorStream(true).start()
        // Reading the whole output before waitFor keeps the child from stalling on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        // The output is the assertion message, so a wrong exit code shows what the command
        // printed.
        assertEquals(code, process.waitFor(), output)
        return output
    }

    private fun assertPinged(output: String, vararg kinds: ServiceKind) = ServiceKind.values().forEach {
        // A ping line for a kind's port must be present exactly when the kind is in kinds; e.g.
        // with DOORMAN and REVOCATION expected, a ping line for the NETWORK_MAP port fails the
        // test.
        assertEquals(it in kinds, "Ping 127.0.0.1:${port(it)} response=" in output, "$it in\n$output")
    }

    /**
     * A getter, so the text is built when a test reads it, using the ports the services hold at
     * that moment.
     */
    private val serverConfig get() = """
        address.host = "127.0.0.1"
        doorman.ezmListener.port = ${port(DOORMAN)}
        networkMap.ezmListener.port = ${port(NETWORK_MAP)}
        revocation.ezmListener.port = ${port(REVOCATION)}
        """

    @Test
    fun `server-health-check pings each service of the server config`() {
        val output = run("server-health-check", serverConfig)
        // Three connection attempts, one per listener port in the server config.
        assertEquals(3, Regex("Establish connection with").findAll(output).count(), output)
        assertPinged(output, DOORMAN, NETWORK_MAP, REVOCATION)
    }

    @Test
    fun `client-health-check pings the services of a network map config and of a signing service config`() {
        val output = run("client-health-check", """
            address.host = "127.0.0.1"
            networkMap {
                ezmListener.port = ${port(NETWORK_MAP)}
                ssl { keyStore = keys.jks, keyStorePassword = key-secret, trustStore = trust.jks, trustStorePassword = trust-secret }
                doorman { host = "127.0.0.1", port = ${port(DOORMAN)} }
                revocation { host = "127.0.0.1", port = ${port(REVOCATION)} }
            }
            """)
        // The first config leads to pings of the doorman and revocation addresses, but not of
        // networkMap.ezmListener's port.
        assertPinged(output, DOORMAN, REVOCATION)
        // The keystore file name must be logged while neither password, both containing "secret",
        // appears.
        assertTrue("keys.jks" in output && "secret" !in output, output)
        // A config of the second shape: the network map and revocation service addresses are
        // pinged.
        assertPinged(run("client-health-check", """
            networkMap.networkMapService { host = "127.0.0.1", port = ${port(NETWORK_MAP)} }
            doorman.crl.revocationService { host = "127.0.0.1", port = ${port(REVOCATION)} }
            """), NETWORK_MAP, REVOCATION)
    }

    @Test
    fun `a service that is down gets a cross with the reason while the others are still checked`() {
        // Closing the doorman before the run makes its connection fail; exit code 1 is expected,
        // and the other two are still pinged.
        services.getValue(DOORMAN).close()
        val output = run("server-health-check", serverConfig, code = 1)
        assertTrue("Connection refused for Doorman service at 127.0.0.1:${port(DOORMAN)}" in output, output)
        assertPinged(output, NETWORK_MAP, REVOCATION)
    }

    @Test
    fun `a config that is neither kind checks nothing`() {
        // A config matching neither shape prints no address, exits 0 and still ends with Done.
        val output = run("client-health-check", "unrelated = true")
        assertFalse("127.0.0.1" in output, output)
        assertTrue(output.trim().endsWith("Done"), output)
    }
}
