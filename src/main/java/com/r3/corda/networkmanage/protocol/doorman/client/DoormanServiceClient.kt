package com.r3.corda.networkmanage.protocol.doorman.client

import com.r3.corda.networkmanage.protocol.EZMServiceClient
import com.r3.corda.networkmanage.protocol.doorman.handlers.NewPrivateNetworkResponse
import com.r3.ezm.core.sockets.SocketConfig
import net.corda.core.identity.CordaX500Name
import java.util.UUID
import java.util.concurrent.CompletableFuture

// SKELETON: to be completed by the services work.
class DoormanServiceClient(host: String, port: Int, socketConfig: SocketConfig) : EZMServiceClient<Any>(host, port, socketConfig) {
    fun newPrivateNetwork(id: UUID, name: String, autoEnrol: Boolean): CompletableFuture<NewPrivateNetworkResponse?> = TODO()
    fun addNodeToPrivateNetwork(name: CordaX500Name, id: UUID?): CompletableFuture<NewPrivateNetworkResponse?> = TODO()
}
