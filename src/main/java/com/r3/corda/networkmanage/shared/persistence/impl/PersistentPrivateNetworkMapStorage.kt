package com.r3.corda.networkmanage.shared.persistence.impl

import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.util.UUID

// SKELETON
data class PrivateNetworkMapInfo(val networkId: UUID, val networkName: String, val allowAutoEnrolment: Boolean)

class PersistentPrivateNetworkMapStorage(private val database: CordaPersistence) {
    fun getPrivateNetworkMapInfo(networkId: UUID): PrivateNetworkMapInfo? = TODO()
    fun getPrivateNetworks(): List<PrivateNetworkMapInfo> = TODO()
    fun newPrivateNetwork(networkId: UUID, networkName: String, allowAutoEnrolment: Boolean): Unit = TODO()
}
