// Stand-in for the messaging library's client. SKELETON.
package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.SocketConfig
import java.util.concurrent.CompletableFuture

open class NSNettyClient(val host: String, val port: Int, val socketConfig: SocketConfig) : AutoCloseable {
    fun connect(): Unit = TODO()
    fun waitForConnection(): CompletableFuture<Unit> = TODO()
    override fun close(): Unit = TODO()
}
