// Stand-in for the messaging library's client: one TCP (or TLS) connection to a service carrying
// numbered requests and their replies in the stand-in's own frames (see Frames).
package com.r3.ezm.core.sockets.client

import com.r3.ezm.core.sockets.Frames
import com.r3.ezm.core.sockets.SocketConfig
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

open class NSNettyClient(val host: String, val port: Int, val socketConfig: SocketConfig) : AutoCloseable {
    private val connection = CompletableFuture<Unit>()
    private val pending = ConcurrentHashMap<Long, CompletableFuture<List<String>>>()
    private val nextId = AtomicLong()
    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false
    private lateinit var output: DataOutputStream

    /**
     * Connects in the background; [waitForConnection] completes when connected, or fails with the
     * reason. With [SocketConfig.reconnect] a refused connection is retried until [close].
     */
    fun connect() {
        thread(isDaemon = true, name = "client-$host:$port") {
            val socket = try {
                openSocket()
            } catch (e: IOException) {
                connection.completeExceptionally(e)
                return@thread
            }
            this.socket = socket
            if (closed) socket.close()
            output = DataOutputStream(socket.getOutputStream().buffered())
            connection.complete(Unit)
            try {
                val input = DataInputStream(socket.getInputStream().buffered())
                while (true) {
                    val (id, fields) = Frames.read(input)
                    pending.remove(id)?.complete(fields)
                }
            } catch (e: IOException) {
                failPending(IOException("Connection to $host:$port closed", e))
            }
        }
    }

    private fun openSocket(): Socket {
        while (true) {
            try {
                val socket = socketConfig.ssl?.createSslContext()?.socketFactory?.createSocket() ?: Socket()
                socket.connect(InetSocketAddress(host, port), 5000)
                (socket as? SSLSocket)?.startHandshake()
                return socket
            } catch (e: IOException) {
                if (!socketConfig.reconnect || closed) throw e
                Thread.sleep(500)
            }
        }
    }

    fun waitForConnection(): CompletableFuture<Unit> = connection

    /** Sends a request; the future completes with the reply's fields. */
    protected fun request(vararg fields: String): CompletableFuture<List<String>> {
        if (!connection.isDone || connection.isCompletedExceptionally || closed) {
            return CompletableFuture.failedFuture(IllegalStateException("Not connected to $host:$port"))
        }
        val id = nextId.incrementAndGet()
        val reply = CompletableFuture<List<String>>()
        pending[id] = reply
        try {
            Frames.write(output, id, fields.toList())
        } catch (e: IOException) {
            pending.remove(id)
            reply.completeExceptionally(e)
        }
        return reply
    }

    private fun failPending(e: Exception) {
        pending.keys.toList().forEach { pending.remove(it)?.completeExceptionally(e) }
    }

    override fun close() {
        closed = true
        socket?.close()
        failPending(IOException("Connection to $host:$port closed"))
    }
}
