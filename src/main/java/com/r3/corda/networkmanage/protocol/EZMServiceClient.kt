package com.r3.corda.networkmanage.protocol

import com.r3.ezm.core.sockets.SocketConfig
import com.r3.ezm.core.sockets.client.NSNettyClient
import java.util.concurrent.CompletableFuture

/** A ping's answer: the time from sending the request to reading the reply, in milliseconds. */
data class PingResponse(val roundTripTime: Long)

/** Request names and reply statuses that the services share with their clients. */
object ServiceRequests {
    const val PING = "PING"
    const val NEW_PRIVATE_NETWORK = "NEW_PRIVATE_NETWORK"
    const val ADD_NODE_TO_PRIVATE_NETWORK = "ADD_NODE_TO_PRIVATE_NETWORK"
    const val OK = "OK"
}

/** A client of one of the network services; every service answers [pingServer]. */
abstract class EZMServiceClient<T>(host: String, port: Int, socketConfig: SocketConfig) : NSNettyClient(host, port, socketConfig) {
    fun pingServer(): CompletableFuture<PingResponse?> {
        val start = System.nanoTime()
        return request(ServiceRequests.PING).thenApply { reply ->
            check(reply.firstOrNull() == ServiceRequests.OK) { "Unexpected ping reply $reply" }
            PingResponse((System.nanoTime() - start) / 1_000_000)
        }
    }
}
