package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.ezm.core.sockets.SslConfig

// SKELETON: to be completed by the services work.
abstract class ServiceConfig {
    abstract val ssl: SslConfig?
}

data class NetworkMapCertificateConfig(override val ssl: SslConfig? = null, val networkMapService: RemoteEZMServiceConfig) : ServiceConfig()

data class CrlServiceConfig(val revocationService: RemoteEZMServiceConfig? = null)

data class DoormanCertificateConfig(override val ssl: SslConfig? = null, val crl: CrlServiceConfig? = null) : ServiceConfig()

data class SigningServiceConfig(val networkMap: NetworkMapCertificateConfig? = null, val doorman: DoormanCertificateConfig? = null)
