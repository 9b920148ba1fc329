package com.r3.corda.networkmanage.protocol.doorman.client

import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.corda.networkmanage.protocol.ServiceRequests
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkResponse
import com.r3.ezm.core.sockets.SocketConfig
import net.corda.core.identity.CordaX500Name
import java.util.UUID
import java.util.concurrent.CompletableFuture

/** Client of the doorman service: pings, and keeps the doorman's private networks and node mappings. */
class DoormanServiceClient(host: String, port: Int, socketConfig: SocketConfig) : EZMServiceClient<Any>(host, port, socketConfig) {
    /** Asks the doorman to create the private network [id] named [name]. */
    fun newPrivateNetwork(id: UUID, name: String, autoEnrol: Boolean): CompletableFuture<NewPrivateNetworkResponse?> =
            request(ServiceRequests.NEW_PRIVATE_NETWORK, id.toString(), name, autoEnrol.toString()).thenApply(::toResponse)

    /** Asks the doorman to map the node [name] to the private network [id], or to the public network when [id] is null. */
    fun addNodeToPrivateNetwork(name: CordaX500Name, id: UUID?): CompletableFuture<NewPrivateNetworkResponse?> =
            request(ServiceRequests.ADD_NODE_TO_PRIVATE_NETWORK, name.toString(), id?.toString() ?: "").thenApply(::toResponse)

    private fun toResponse(reply: List<String>): NewPrivateNetworkResponse =
            NewPrivateNetworkResponse(if (reply.firstOrNull() == ServiceRequests.OK) null else reply.getOrElse(1) { "Unexpected reply $reply" })
}
