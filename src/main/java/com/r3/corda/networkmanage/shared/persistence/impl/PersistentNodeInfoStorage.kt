package com.r3.corda.networkmanage.shared.persistence.impl

import net.corda.core.identity.CordaX500Name
import net.corda.nodeapi.internal.persistence.CordaPersistence

// SKELETON
class PersistentNodeInfoStorage(private val database: CordaPersistence) {
    fun addNodeToPrivateNetwork(name: CordaX500Name, privateNetwork: PrivateNetworkMapInfo?): Unit = TODO()
}
