package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.ezm.core.sockets.SslConfig

/** A part of the signing service that calls a network service; [ssl] holds its TLS stores. */
abstract class ServiceConfig {
    abstract val ssl: SslConfig?
}

/** Signs the network map, which it sends to the [networkMapService]. */
data class NetworkMapCertificateConfig(override val ssl: SslConfig? = null, val networkMapService: RemoteEZMServiceConfig) : ServiceConfig()

/** Where the signed CRLs go. */
data class CrlServiceConfig(val revocationService: RemoteEZMServiceConfig? = null)

/** Signs the doorman's certificates; its [crl] section names the revocation service. */
data class DoormanCertificateConfig(override val ssl: SslConfig? = null, val crl: CrlServiceConfig? = null) : ServiceConfig()

data class SigningServiceConfig(val networkMap: NetworkMapCertificateConfig? = null, val doorman: DoormanCertificateConfig? = null)
