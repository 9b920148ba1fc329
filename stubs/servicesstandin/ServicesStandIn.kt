@file:JvmName("ServicesStandIn")
// Stand-in for the doorman, network map and revocation services: a program that listens on
// 127.0.0.1 on the ports it is given, speaks the stand-in client's frames (see Frames), answers
// pings on each service and, as doorman, the private-network requests. The private networks and
// the node mappings are kept in memory while it runs.
package servicesstandin

import com.r3.corda.networkmanage.protocol.ServiceRequests
import com.r3.ezm.core.sockets.Frames
import com.r3.ezm.core.sockets.SslConfig
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.system.exitProcess

private const val ERROR = "ERROR"

enum class ServiceKind(val option: String) { DOORMAN("--doorman"), NETWORK_MAP("--network-map"), REVOCATION("--revocation") }

/** The doorman's private networks (id to name and auto-enrolment) and node mappings (name to network id). */
class DoormanState {
    val privateNetworks = ConcurrentHashMap<String, Pair<String, Boolean>>()
    val nodeMappings = ConcurrentHashMap<String, String>()
}

/** One service listening on 127.0.0.1:[port] (0 picks a free port); [close] stops it. */
class StandInService(val kind: ServiceKind, port: Int, ssl: SslConfig? = null, private val doorman: DoormanState = DoormanState()) : AutoCloseable {
    private val serverSocket: ServerSocket = if (ssl == null) {
        ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    } else {
        ssl.createSslContext().serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress())
                .also { (it as javax.net.ssl.SSLServerSocket).needClientAuth = true }
    }
    val port: Int get() = serverSocket.localPort

    init {
        thread(isDaemon = true, name = "$kind-accept") {
            while (!serverSocket.isClosed) {
                val socket = try { serverSocket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true, name = "$kind-connection") {
                    socket.use {
                        val input = DataInputStream(it.getInputStream().buffered())
                        val output = DataOutputStream(it.getOutputStream().buffered())
                        try {
                            while (true) {
                                val (id, fields) = Frames.read(input)
                                Frames.write(output, id, answer(fields))
                            }
                        } catch (e: IOException) {
                            // The client went away.
                        }
                    }
                }
            }
        }
    }

    private fun answer(fields: List<String>): List<String> = when {
        fields.firstOrNull() == ServiceRequests.PING -> listOf(ServiceRequests.OK)
        kind != ServiceKind.DOORMAN -> listOf(ERROR, "The $kind service does not handle ${fields.firstOrNull()}")
        fields.size == 4 && fields[0] == ServiceRequests.NEW_PRIVATE_NETWORK -> {
            val (_, id, name, autoEnrol) = fields
            if (doorman.privateNetworks.putIfAbsent(id, name to autoEnrol.toBoolean()) == null) {
                println("Doorman: new private network $id \"$name\", auto-enrolment $autoEnrol")
                listOf(ServiceRequests.OK)
            } else {
                listOf(ERROR, "Private network $id already exists")
            }
        }
        fields.size == 3 && fields[0] == ServiceRequests.ADD_NODE_TO_PRIVATE_NETWORK -> {
            val (_, name, id) = fields
            when {
                id.isEmpty() -> {
                    doorman.nodeMappings.remove(name)
                    println("Doorman: node $name mapped to the public network")
                    listOf(ServiceRequests.OK)
                }
                !doorman.privateNetworks.containsKey(id) -> listOf(ERROR, "Unknown private network $id")
                else -> {
                    doorman.nodeMappings[name] = id
                    println("Doorman: node $name mapped to private network $id")
                    listOf(ServiceRequests.OK)
                }
            }
        }
        else -> listOf(ERROR, "Malformed request ${fields.firstOrNull()}")
    }

    override fun close() = serverSocket.close()
}

private const val USAGE = "Usage: ServicesStandIn [--doorman PORT] [--network-map PORT] [--revocation PORT]" +
        " [--key-store FILE --key-store-password PW --trust-store FILE --trust-store-password PW]"

/** Starts the services named by the options and runs until it is stopped. */
fun main(args: Array<String>) {
    if (args.size % 2 != 0) exitWith(USAGE)
    val options = args.toList().chunked(2).associate { (name, value) -> name to value }
    val unknown = options.keys - ServiceKind.values().map { it.option }.toSet() -
            setOf("--key-store", "--key-store-password", "--trust-store", "--trust-store-password")
    if (unknown.isNotEmpty() || ServiceKind.values().none { it.option in options }) exitWith(USAGE)
    val ssl = options["--key-store"]?.let {
        SslConfig(Paths.get(it), options["--key-store-password"] ?: exitWith(USAGE),
                Paths.get(options["--trust-store"] ?: exitWith(USAGE)), options["--trust-store-password"] ?: exitWith(USAGE))
    }
    val doorman = DoormanState()
    for (kind in ServiceKind.values()) {
        val port = options[kind.option]?.let { it.toIntOrNull() ?: exitWith(USAGE) } ?: continue
        val service = StandInService(kind, port, ssl, doorman)
        println("Stand-in $kind service listening on 127.0.0.1:${service.port}${if (ssl != null) " (TLS)" else ""}")
    }
    Thread.currentThread().join()
}

private fun exitWith(message: String): Nothing {
    System.err.println(message)
    exitProcess(2)
}
