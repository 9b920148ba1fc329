/*
 * Checks that the network management services named in a config file answer over their EZM
 * listeners. executeCommand parses the HOCON config file, then for each service section that is
 * present (doorman, network map, revocation, in that order) builds the matching client, connects,
 * waits for the connection and sends a ping, with each wait bounded by a timeout. A failing check
 * is logged with a red cross and sets the shared failed flag, and once every check has run that
 * flag decides the process exit code.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.doorman.NetworkManagementServerConfig
import com.r3.corda.networkmanage.doorman.ServiceConfig
import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.protocol.networkmap.client.NetworkMapServiceClient
import com.r3.corda.networkmanage.protocol.revocation.client.RevocationServiceClient
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.cordacrossports.ConfigUtilities
import com.r3.ezm.core.sockets.SocketConfig
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.reflect.KClass
import kotlin.system.exitProcess

@CommandLine.Command(name = "server-health-check",
        header = ["EZM Server Health Check"],
        description = ["Health check extracts ezmListener configuration parameters from file and pings" +
                "Doorman, Revocation or Network Map service accordingly."])
class ServerHealthCheckTool: NetworkServicesTool() {
    /**
     * The mixin adds the config file path option from ConfigFilePathArgsParser to this command,
     * and picocli fills the field when it parses the command line.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /** Set by a check that fails, so the tool ends non-zero. */
    private var failed = false

    companion object {
        /**
         * The ANSI escape codes colour the symbol and then reset, so the text logged after it
         * keeps the terminal's default colour.
         */
        const val GREEN_TICK: String = "\u001B[32m\u2714\u001B[0m"
        const val RED_CROSS: String = "\u001B[31m\u2718\u001B[0m"
    }

    override fun executeCommand() {
        val networkManagementServiceConfig = getNetworkManagementServerConfig()
        menuLogger.info("Begin EZM Server Health Check...")

        // Each section is optional. A check that times out or fails does not stop the later
        // checks, because healthCheck catches the error and only records it.
        if (networkManagementServiceConfig.doorman !== null) {
            healthCheck(DoormanServiceClient::class, networkManagementServiceConfig, networkManagementServiceConfig.doorman!!)
        }
        if (networkManagementServiceConfig.networkMap !== null) {
            healthCheck(NetworkMapServiceClient::class, networkManagementServiceConfig, networkManagementServiceConfig.networkMap!!)
        }
        if (networkManagementServiceConfig.revocation !== null) {
            healthCheck(RevocationServiceClient::class, networkManagementServiceConfig, networkManagementServiceConfig.revocation!!)
        }

        menuLogger.info("Done")
        // Exits 1 if any check recorded a failure and 0 otherwise, including when the config has
        // no service sections at all.
        exitProcess(if (failed) 1 else 0)
    }

    /**
     * Validates the file first so that a missing or unreadable file gives a clear
     * IllegalArgumentException rather than a parse error.
     */
    private fun getNetworkManagementServerConfig(): NetworkManagementServerConfig {
        val configFile = configParser.configFile
        configFile.toFile().apply {
            require(exists()) { "Config file ${configFile.toAbsolutePath().normalize()} does not exist!" }
            require(canRead()) { "Config file ${configFile.toAbsolutePath().normalize()} is not readable" }
        }
        try {
            // resolve() expands ${...} substitutions, so an unresolved one surfaces here as
            // ConfigException.UnresolvedSubstitution and is reworded below.
            val config = ConfigFactory.parseFile(configFile.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
            logger.info(config.renderWithoutPasswords())
            // Unknown keys are ignored, so a config file written for the full server still parses
            // even though only some of its fields are used here.
            return ConfigUtilities.parseAs(config, NetworkManagementServerConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
        } catch (e: Exception) {
            if (e is ConfigException.UnresolvedSubstitution) {
                throw IllegalArgumentException("Config substitution error: ${e.message}.\nLook for \${some variable} entries in your config file and check if they are specified correctly")
            }
            if (e is ConfigException.Missing) {
                throw IllegalArgumentException("Config field missing: ${e.message}.\nPlease consult configuration documentation." +
                        " If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
            }
            // Any other parse or mapping error is wrapped with its original exception kept as the
            // cause.
            throw IllegalStateException("Error whilst parsing config.", e)
        }
    }

    /**
     * The same timeout applies separately to the connection wait and to the ping, so with the
     * defaults one service can take about ten seconds before it is reported.
     */
    private fun <T : EZMServiceClient<*>> healthCheck(clazz: KClass<T>, networkManagementServerConfig: NetworkManagementServerConfig, serviceConfig: ServiceConfig, timeout: Long = 5, timeoutUnit: TimeUnit = TimeUnit.SECONDS) {
        val remoteHost = networkManagementServerConfig.address.host
        val remotePort = serviceConfig.ezmListener.port
        val socketConfig = serviceConfig.buildSocketConfig(serviceConfig.ezmListener.reconnect)
        val ezmServiceClient = getEZMServiceClient(clazz, remoteHost, remotePort, socketConfig)
        val serviceName: String = getServiceName(clazz)
        // This label comes from whether the config has a networkMap section, and the config file
        // is parsed again to find out.
        val configName: String = if (getNetworkManagementServerConfig().networkMap != null) "Network Map" else "Doorman"

        // connect() sits outside the try, so its exceptions are not reported by handleException.
        ezmServiceClient.connect()
        try {
            // The timeouts throw TimeoutException, and a future that completes with an error
            // throws ExecutionException, which handleException reports by its cause's message.
            ezmServiceClient.waitForConnection().get(timeout, timeoutUnit)
            menuLogger.info(" $GREEN_TICK Establish connection with $serviceName service using $configName config file params")
            val pingPromise = ezmServiceClient.pingServer()
            // If the ping future yields null, the !! throws NullPointerException, which
            // handleException reports as an unexpected error.
            val pingResponse = pingPromise.get(timeout, timeoutUnit)!!
            menuLogger.info(" $GREEN_TICK Ping $remoteHost:$remotePort response=${pingResponse.roundTripTime} ms")
        }
        catch (e: Exception) {
            handleException(e, remoteHost, remotePort, serviceName)
        }
    }

    /**
     * Matches by KClass equality, so only these three exact client classes are accepted, and any
     * other subtype throws.
     */
    private fun <T : EZMServiceClient<*>> getEZMServiceClient(clazz: KClass<T>, remoteHost: String, remotePort: Int, socketConfig: SocketConfig): EZMServiceClient<*> {
        return when (clazz) {
            DoormanServiceClient::class -> {
                DoormanServiceClient(remoteHost, remotePort, socketConfig)
            }
            NetworkMapServiceClient::class -> {
                NetworkMapServiceClient(remoteHost, remotePort, socketConfig)
            }
            RevocationServiceClient::class -> {
                RevocationServiceClient(remoteHost, remotePort, socketConfig)
            }
            else -> {
                throw IllegalArgumentException("Invalid EZMServiceClient sub-type")
            }
        }
    }

    private fun <T : EZMServiceClient<*>> getServiceName(clazz: KClass<T>): String {
        return when (clazz) {
            DoormanServiceClient::class -> {
                "Doorman"
            }
            NetworkMapServiceClient::class -> {
                "Network Map"
            }
            RevocationServiceClient::class -> {
                "Revocation"
            }
            else -> {
                throw IllegalArgumentException("Invalid EZMServiceClient sub-type")
            }
        }
    }

    /**
     * Setting failed before logging makes every reported error count towards the non-zero exit
     * code.
     */
    private fun handleException(e: Exception, host: String, port: Int, serviceName: String)
    {
        failed = true
        when (e) {
            is TimeoutException -> {
                menuLogger.error(" $RED_CROSS Timed out connecting to $serviceName service at $host:$port")
            }
            is ExecutionException -> {
                // The cause's message can be null, in which case the message logs the word "null".
                menuLogger.error(" $RED_CROSS ${e.cause?.message} for $serviceName service at $host:$port")
            }
            else -> {
                menuLogger.error(" $RED_CROSS Unexpected error sending ping request to $serviceName service at $host:$port")
            }
        }
    }
}
