package com.r3.corda.networkmanage.shared.persistence.impl

import net.corda.core.identity.CordaX500Name
import net.corda.nodeapi.internal.persistence.CordaPersistence

/**
 * The node infos published to the network map.
 */
class PersistentNodeInfoStorage(private val database: CordaPersistence) {
    /**
     * Puts the node's published node info into [privateNetwork], or into the public network when it
     * is null. Throws when the node has not published its node info.
     */
    fun addNodeToPrivateNetwork(name: CordaX500Name, privateNetwork: PrivateNetworkMapInfo?) {
        val updated = database.transaction {
            prepareStatement("UPDATE node_info SET private_network = ? WHERE node_name = ?").use {
                it.setString(1, privateNetwork?.networkId?.toString())
                it.setString(2, name.toString())
                it.executeUpdate()
            }
        }
        require(updated > 0) { "Node info not published yet for node $name" }
    }
}
