/*
 * Reads one config file, works out whether it is a network management server config or a signing
 * service config, and pings each remote EZM service section it finds. executeCommand drives
 * everything. isNetworkMapConfig tries the server format first: if that works, the doorman and
 * revocation sections are checked. Otherwise the file is read again as a SigningServiceConfig and
 * its network map and doorman CRL revocation sections are checked. Each check passes through a
 * healthCheck overload, which builds a SocketConfig, and then pingEZMServiceServer, which
 * connects, pings and logs a tick or a cross. A failed wait or ping sets the shared failed flag,
 * which becomes the exit code, and the file is parsed again on every getter call.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.doorman.NetworkManagementServerConfig
import com.r3.corda.networkmanage.doorman.NetworkMapConfig
import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.corda.networkmanage.hsm.configuration.DoormanCertificateConfig
import com.r3.corda.networkmanage.hsm.configuration.NetworkMapCertificateConfig
import com.r3.corda.networkmanage.hsm.configuration.ServiceConfig
import com.r3.corda.networkmanage.hsm.configuration.SigningServiceConfig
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
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.reflect.KClass
import kotlin.system.exitProcess
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine

@CommandLine.Command(
        name = "client-health-check",
        header = ["EZM Client Health Check"],
        description = ["Health check extracts ezmListener configuration parameters from file and pings " +
                "Doorman and/or Network Map services accordingly."]
)
/**
 * Runs as a network services subcommand, and executeCommand ends the JVM through exitProcess
 * rather than returning normally.
 */
class ClientHealthCheckTool : NetworkServicesTool() {
    /**
     * picocli fills this mixin, which supplies configFile, before executeCommand runs, so every
     * getter below can read it.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /** Set by a check that fails, so the tool ends non-zero. */
    private var failed = false

    companion object {
        /**
         * ANSI escape sequences colour the tick green and the cross red, so terminals without ANSI
         * support print the raw codes.
         */
        const val GREEN_TICK = "\u001B[32m\u2714\u001B[0m"
        const val RED_CROSS = "\u001B[31m\u2718\u001B[0m"
    }

    override fun executeCommand() {
        menuLogger.info("Begin EZM Client Health Check...")
        // isNetworkMapConfig parses the whole file, and getNetworkMapConfig on the next line
        // parses it again.
        if (isNetworkMapConfig()) {
            val config = getNetworkMapConfig()
            if (config.doorman != null) {
                healthCheck(DoormanServiceClient::class, config, config.doorman!!)
            }
            if (config.revocation != null) {
                healthCheck(RevocationServiceClient::class, config, config.revocation)
            }
        } else {
            // Control also lands here when the file is missing or unreadable, because that require
            // throws IllegalArgumentException too, and the same require in
            // getNetworkMapCertificateConfig then throws it out of executeCommand.
            val signingServiceConfig = getNetworkMapCertificateConfig()
            if (signingServiceConfig != null) {
                healthCheck(NetworkMapServiceClient::class, signingServiceConfig, signingServiceConfig.networkMapService)
            }
            // These are two independent parses of the same file: the first supplies the parent
            // ServiceConfig for socket settings, the second the CRL section.
            val signingServiceConfigForCert = getDoormanCertificateConfig()
            val signingServiceConfigForCrl = getDoormanCertificateConfig()
            // The safe-call chain skips the revocation check when the doorman section, its crl
            // block or revocationService is absent.
            val revocationServerConfig = signingServiceConfigForCrl?.crl?.revocationService
            if (signingServiceConfigForCert != null && revocationServerConfig != null) {
                healthCheck(RevocationServiceClient::class, signingServiceConfigForCert, revocationServerConfig)
            }
        }
        menuLogger.info("Done")
        // Exits with 1 if any check called handleException and 0 otherwise; anything after this
        // call never runs.
        exitProcess(if (failed) 1 else 0)
    }

    /**
     * Used for server configs: SSL settings for the socket come from the enclosing
     * NetworkMapConfig.
     */
    private fun <T : EZMServiceClient<*>> healthCheck(clazz: KClass<T>,networkMapConfig: NetworkMapConfig, remoteEZMServiceConfig: RemoteEZMServiceConfig) {
        pingEZMServiceServer(clazz, remoteEZMServiceConfig.host, remoteEZMServiceConfig.port, remoteEZMServiceConfig.buildSocketConfig(networkMapConfig))
    }

    /**
     * Used for signing configs, and only DoormanCertificateConfig or NetworkMapCertificateConfig
     * go on to a ping. Any other ServiceConfig returns quietly, with no log line and without
     * setting failed.
     */
    private fun <T : EZMServiceClient<*>> healthCheck(clazz: KClass<T>, serviceConfig: ServiceConfig, remoteEZMServiceConfig: RemoteEZMServiceConfig) {
        when (serviceConfig) {
            is DoormanCertificateConfig -> {}
            is NetworkMapCertificateConfig-> {}
            else -> return
        }
        pingEZMServiceServer(clazz, remoteEZMServiceConfig.host, remoteEZMServiceConfig.port, remoteEZMServiceConfig.buildSocketConfig(serviceConfig))
    }

    /**
     * The timeout applies separately to the connection wait and to the ping, so with the defaults
     * a service can take about 10 seconds before a failure is logged.
     */
    private fun <T : EZMServiceClient<*>> pingEZMServiceServer(clazz: KClass<T>,remoteHost: String, remotePort: Int, socketConfig: SocketConfig, timeout: Long = 5, timeoutUnit: TimeUnit = TimeUnit.SECONDS) {
        val ezmServiceClient = getEZMServiceClient(clazz, remoteHost, remotePort, socketConfig)
        val serviceName = getServiceName(clazz)
        // This label re-parses the config file once more for each ping.
        val configName = if (isNetworkMapConfig()) "Network Map service" else "Signing Service"
        ezmServiceClient.apply {
            // connect sits outside the try, so an exception thrown here escapes executeCommand
            // instead of being logged with a cross.
            connect()
            try {
                waitForConnection().get(timeout, timeoutUnit)
                menuLogger.info(" $GREEN_TICK Establish connection with $serviceName service using $configName config file params")
                // A null ping result makes !! throw NullPointerException, which the catch below
                // reports as an unexpected error.
                val responseTimeMs = pingServer().get(timeout, timeoutUnit)!!.roundTripTime
                menuLogger.info(" $GREEN_TICK Ping $remoteHost:$remotePort response=$responseTimeMs ms")
            } catch (e: Exception) {
               handleException(e, remoteHost, remotePort, serviceName);
            }
        }
    }

    /**
     * Compares the KClass against each listed class; any other class throws
     * IllegalArgumentException, and this call also sits outside the try in pingEZMServiceServer.
     */
    private fun <T : EZMServiceClient<*>> getServiceName(clazz: KClass<T>): String {
        return when (clazz) {
            DoormanServiceClient::class -> "Doorman service"
            NetworkMapServiceClient::class -> "Network Map service"
            RevocationServiceClient::class -> "Revocation service"
            SigningServiceConfig::class -> "Signing Service"
            else -> throw IllegalArgumentException("Invalid EZMServiceClient sub-type")
        }
    }

    /**
     * Returns a star-projected client, so callers use only the shared EZMServiceClient methods
     * such as connect, waitForConnection and pingServer.
     */
    private fun <T : EZMServiceClient<*>> getEZMServiceClient(clazz: KClass<T>, remoteHost: String, remotePort: Int, socketConfig: SocketConfig): EZMServiceClient<*> {
        return when (clazz) {
            DoormanServiceClient::class -> DoormanServiceClient(remoteHost, remotePort,socketConfig)
            NetworkMapServiceClient::class -> NetworkMapServiceClient(remoteHost, remotePort, socketConfig)
            RevocationServiceClient::class -> RevocationServiceClient(remoteHost, remotePort, socketConfig)
            else -> throw IllegalArgumentException("Invalid EZMServiceClient sub-type")
        }
    }

    /**
     * The remote section's SSLEnabled flag decides whether the parent config's ssl settings are
     * used; if it is false, a default SocketConfig is built.
     */
    private fun RemoteEZMServiceConfig.buildSocketConfig(parent: ServiceConfig): SocketConfig {
        return if (SSLEnabled) {
            SocketConfig(ssl = parent.ssl)
        } else {
            SocketConfig()
        }
    }

    /**
     * Marks the run as failed and picks the message by exception type. For example, if the ping
     * future fails with a cause whose message is "Connection refused", the log reads "✘ Connection
     * refused for Doorman service at host:port".
     */
    private fun handleException(
        e: Exception,
        host: String,
        port: Int?,
        serviceName: String
    ) {
        failed = true
        when (e) {
            is TimeoutException -> menuLogger.error(" $RED_CROSS Timed out connecting to $serviceName at $host:$port")
            is ExecutionException -> menuLogger.error(" $RED_CROSS ${e.cause?.message} for $serviceName at $host:$port")
            else -> menuLogger.error(" $RED_CROSS Unexpected error sending ping request to $serviceName at $host:$port")
        }
    }

    /**
     * Both require checks run before parsing, so setAllowMissing(true) never sees a missing file.
     * Unknown keys are ignored, so extra signing service keys do not make this parse fail.
     * Substitution and missing-field errors become IllegalArgumentException, which
     * isNetworkMapConfig reads as "not a server config"; every other error becomes
     * IllegalStateException.
     */
    private fun getNetworkMapConfig(): NetworkMapConfig {
        val file = this.configParser.configFile

        require(file.toFile().exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
        require(file.toFile().canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }

        val config = try {
            ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                    .resolve()
                    .apply {
                        // The resolved config is logged with substituted values included and passwords left out.
                        logger.info(this.renderWithoutPasswords())
                    }
                    .let {
                        ConfigUtilities.parseAs(it, NetworkManagementServerConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
                    }
        } catch (e: Exception) {
            throw when (e) {
                is ConfigException.UnresolvedSubstitution -> IllegalArgumentException("Config substitution error: ${e.message}.\nLook for \${some variable} entries in your config file and check if they are specified correctly")
                is ConfigException.Missing -> IllegalArgumentException("Config field missing: ${e.message}.\nPlease consult configuration documentation. If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
                else -> IllegalStateException("Error whilst parsing config.", e)
            }
        }

        // A file that parses but has no networkMap section also throws IllegalArgumentException,
        // which sends executeCommand down the signing service branch.
        require(config.networkMap != null) { " - No configuration settings found for key 'networkMap'" }
        return config.networkMap!!
    }

    /**
     * Same pipeline, parsed as SigningServiceConfig; returns null when there is no networkMap
     * section, and parse errors propagate to the caller.
     */
    private fun getNetworkMapCertificateConfig(): NetworkMapCertificateConfig? {
        val file = this.configParser.configFile

        require(file.toFile().exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
        require(file.toFile().canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }

        val config = try {
            ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                    .resolve()
                    .apply {
                        logger.info(this.renderWithoutPasswords())
                    }
                    .let {
                        ConfigUtilities.parseAs(it, SigningServiceConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
                    }
        } catch (e: Exception) {
            throw when (e) {
                is ConfigException.UnresolvedSubstitution -> IllegalArgumentException("Config substitution error: ${e.message}.\nLook for \${some variable} entries in your config file and check if they are specified correctly")
                is ConfigException.Missing -> IllegalArgumentException("Config field missing: ${e.message}.\nPlease consult configuration documentation. If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
                else -> IllegalStateException("Error whilst parsing config.", e)
            }
        }

        return config.networkMap
    }

    /**
     * Same pipeline again, returning the doorman section or null; executeCommand calls it twice
     * for each run.
     */
    private fun getDoormanCertificateConfig(): DoormanCertificateConfig? {
        val file = this.configParser.configFile

        require(file.toFile().exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
        require(file.toFile().canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }

        val config = try {
            ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true))
                    .resolve()
                    .apply {
                        logger.info(this.renderWithoutPasswords())
                    }
                    .let {
                        ConfigUtilities.parseAs(it, SigningServiceConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
                    }
        } catch (e: Exception) {
            throw when (e) {
                is ConfigException.UnresolvedSubstitution -> IllegalArgumentException("Config substitution error: ${e.message}.\nLook for \${some variable} entries in your config file and check if they are specified correctly")
                is ConfigException.Missing -> IllegalArgumentException("Config field missing: ${e.message}.\nPlease consult configuration documentation. If you are attempting to run with an old config file then run with --config-is-old flag to coerce into new format.")
                else -> IllegalStateException("Error whilst parsing config.", e)
            }
        }

        return config.doorman
    }

    // A config file without a usable network map section is treated as a signing service config.
    private fun isNetworkMapConfig(): Boolean {
        // Only IllegalArgumentException means false, so an IllegalStateException from some other
        // parse failure escapes and stops the tool before any ping.
        return try {
            getNetworkMapConfig()
            true
        } catch (ex: IllegalArgumentException) {
            false
        }
    }

}
