package com.r3.corda.networkmanage.protocol.networkmap.client

import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.ezm.core.sockets.SocketConfig

/** Client of the network map service; it pings the service. */
class NetworkMapServiceClient(host: String, port: Int, socketConfig: SocketConfig) : EZMServiceClient<Any>(host, port, socketConfig)
