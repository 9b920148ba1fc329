package com.r3.corda.networkmanage.doorman

import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.SslConfig
import com.typesafe.config.Config
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

/** The host that the server's services listen on. */
data class ServerAddressConfig(val host: String)

/**
 * Where a service listens: [port] on the server's host, with TLS when [ssl] is set. [reconnect] makes
 * a client built from this config keep retrying until the service is up.
 */
data class EZMListenerConfig(val port: Int, val reconnect: Boolean = false, val ssl: SslConfig? = null)

/** A service of the server, reached through its [ezmListener]. */
abstract class ServiceConfig {
    abstract val ezmListener: EZMListenerConfig

    /** Socket settings for a client of this service. */
    fun buildSocketConfig(reconnect: Boolean): SocketConfig = SocketConfig(ssl = ezmListener.ssl, reconnect = reconnect)
}

/** The doorman's workflow; [config] holds its Jira settings (see [JiraConfig]). */
data class WorkflowConfig(val config: Config? = null)

/** Jira settings of the doorman's workflow: the server's [address] and the project whose issues it files. */
data class JiraConfig(val address: String, val projectCode: String, val username: String, val password: String)

data class DoormanConfig(override val ezmListener: EZMListenerConfig, val workflow: WorkflowConfig? = null) : ServiceConfig()

/** Another server's service that this one calls; with [SSLEnabled] it uses the caller's TLS stores. */
data class RemoteEZMServiceConfig(val host: String, val port: Int, val SSLEnabled: Boolean = false) {
    /** The same flag under the name that some callers read. */
    val sslEnabled: Boolean get() = SSLEnabled

    /** Socket settings for calling this service from the network map [parent]. */
    fun buildSocketConfig(parent: NetworkMapConfig): SocketConfig =
            SocketConfig(ssl = if (SSLEnabled) parent.ezmListener.ssl else null)
}

/** The network map service and the doorman and revocation services it calls. */
data class NetworkMapConfig(override val ezmListener: EZMListenerConfig, val doorman: RemoteEZMServiceConfig? = null, val revocation: RemoteEZMServiceConfig? = null) : ServiceConfig()

data class RevocationConfig(override val ezmListener: EZMListenerConfig) : ServiceConfig()

/** A network management server: each service section it holds runs at [address]; the network map keeps its data in [database]. */
data class NetworkManagementServerConfig(
        val address: ServerAddressConfig,
        val doorman: DoormanConfig? = null,
        val networkMap: NetworkMapConfig? = null,
        val revocation: RevocationConfig? = null,
        val dataSourceProperties: Properties = Properties(),
        val database: DatabaseConfig = DatabaseConfig())
