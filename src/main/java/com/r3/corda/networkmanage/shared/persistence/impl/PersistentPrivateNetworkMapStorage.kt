/*
 * Reads and writes rows of the private_network table with JDBC, one CordaPersistence transaction
 * per call. Network ids are stored as UUID strings, and every query result goes through toInfos to
 * become PrivateNetworkMapInfo values.
 */
package com.r3.corda.networkmanage.shared.persistence.impl

import net.corda.nodeapi.internal.persistence.CordaPersistence
import java.sql.ResultSet
import java.util.UUID

data class PrivateNetworkMapInfo(val networkId: UUID, val networkName: String, val allowAutoEnrolment: Boolean)

/**
 * The private networks in the network map's database.
 */
class PersistentPrivateNetworkMapStorage(private val database: CordaPersistence) {
    /**
     * Returns null when no row has this id, and also when more than one does, because singleOrNull
     * gives null for both.
     */
    fun getPrivateNetworkMapInfo(networkId: UUID): PrivateNetworkMapInfo? = database.transaction {
        prepareStatement("SELECT network_id, name, allow_auto_enrolment FROM private_network WHERE network_id = ?").use {
            it.setString(1, networkId.toString())
            it.executeQuery().toInfos().singleOrNull()
        }
    }

    fun getPrivateNetworks(): List<PrivateNetworkMapInfo> = database.transaction {
        // The networks come back sorted by name. An empty table gives an empty list.
        prepareStatement("SELECT network_id, name, allow_auto_enrolment FROM private_network ORDER BY name").use {
            it.executeQuery().toInfos()
        }
    }

    fun newPrivateNetwork(networkId: UUID, networkName: String, allowAutoEnrolment: Boolean) {
        database.transaction {
            prepareStatement("INSERT INTO private_network (network_id, name, allow_auto_enrolment) VALUES (?, ?, ?)").use {
                it.setString(1, networkId.toString())
                it.setString(2, networkName)
                it.setBoolean(3, allowAutoEnrolment)
                it.executeUpdate()
            }
        }
    }

    /**
     * Reads the columns by position, so each SELECT must list network_id, name and
     * allow_auto_enrolment in that order. A network_id that is not a valid UUID string makes
     * UUID.fromString throw. use closes the ResultSet even when mapping fails.
     */
    private fun ResultSet.toInfos(): List<PrivateNetworkMapInfo> = use {
        generateSequence { if (next()) PrivateNetworkMapInfo(UUID.fromString(getString(1)), getString(2), getBoolean(3)) else null }.toList()
    }
}
