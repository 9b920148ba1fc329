package com.r3.corda.networkmanage.protocol

import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import java.util.concurrent.CompletableFuture

// SKELETON: to be completed by the services work.
data class PingResponse(val roundTripTime: Long)

abstract class EZMServiceClient<T>(host: String, port: Int, socketConfig: SocketConfig) : NSNettyClient(host, port, socketConfig) {
    fun pingServer(): CompletableFuture<PingResponse?> = TODO()
}
