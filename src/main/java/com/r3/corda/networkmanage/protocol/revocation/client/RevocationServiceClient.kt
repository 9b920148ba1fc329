package com.r3.corda.networkmanage.protocol.revocation.client

import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.ezm.core.sockets.SocketConfig

/** Client of the revocation service; it pings the service. */
class RevocationServiceClient(host: String, port: Int, socketConfig: SocketConfig) : EZMServiceClient<Any>(host, port, socketConfig)
