package com.r3.corda.networkmanage.doorman

import com.r3.ezm.core.sockets.SocketConfig
import com.typesafe.config.Config
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import java.util.Properties

// SKELETON: to be completed by the services work.
data class ServerAddressConfig(val host: String)

data class EZMListenerConfig(val port: Int, val reconnect: Boolean = true)

abstract class ServiceConfig {
    abstract val ezmListener: EZMListenerConfig
    fun buildSocketConfig(reconnect: Boolean): SocketConfig = TODO()
}

data class WorkflowConfig(val config: Config? = null)

data class JiraConfig(val address: String, val projectCode: String, val username: String, val password: String)

data class DoormanConfig(override val ezmListener: EZMListenerConfig, val workflow: WorkflowConfig? = null) : ServiceConfig()

data class RemoteEZMServiceConfig(val host: String, val port: Int, val SSLEnabled: Boolean = false) {
    val sslEnabled: Boolean get() = SSLEnabled
    fun buildSocketConfig(parent: NetworkMapConfig): SocketConfig = TODO()
}

data class NetworkMapConfig(override val ezmListener: EZMListenerConfig, val doorman: RemoteEZMServiceConfig? = null, val revocation: RemoteEZMServiceConfig? = null) : ServiceConfig()

data class RevocationConfig(override val ezmListener: EZMListenerConfig) : ServiceConfig()

data class NetworkManagementServerConfig(
        val address: ServerAddressConfig,
        val doorman: DoormanConfig? = null,
        val networkMap: NetworkMapConfig? = null,
        val revocation: RevocationConfig? = null,
        val dataSourceProperties: Properties = Properties(),
        val database: DatabaseConfig = DatabaseConfig())
