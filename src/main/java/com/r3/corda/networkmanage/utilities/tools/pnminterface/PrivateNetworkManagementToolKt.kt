@file:JvmName("PrivateNetworkManagementToolKt")

package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.doorman.NetworkMapConfig
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient

import java.util.UUID
import java.util.concurrent.TimeUnit

import net.corda.core.identity.CordaX500Name

/**
 * This is both the command's CLI name and the value executeCommand compares against to detect a
 * missing subcommand.
 */
const val commandName = "private-networks"

/**
 * A null privateNetworkId maps the node to the public network.
 */
fun updateNodeMappingInDoorman(config: NetworkMapConfig, x500Identity: CordaX500Name, privateNetworkId: UUID?) {
    // Throws IllegalArgumentException when the config has no doorman section.
    val doormanConfig = requireNotNull(config.doorman)
    menuLogger.info("Connecting to Doorman service at ${doormanConfig.host}:${doormanConfig.port}, usingSSL: ${doormanConfig.sslEnabled}...")
    val doormanClient = DoormanServiceClient(doormanConfig.host,
            doormanConfig.port,
            doormanConfig.buildSocketConfig(config)).apply {
        try {
            connect()
            // Waits at most 10 seconds, otherwise the get throws a TimeoutException.
            waitForConnection().get(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            close()
            throw e
        }
    }
    menuLogger.info("Adding node $x500Identity to ${if (privateNetworkId != null) { "private network $privateNetworkId" } else { "public network"}} in Doorman service...")
    // use closes the client even if the request throws or times out.
    val doormanResponse = doormanClient.use { doormanClient ->
        doormanClient.addNodeToPrivateNetwork(x500Identity, privateNetworkId).get(10, TimeUnit.SECONDS)
    }
    // A missing response and a response carrying an error message both count as failure.
    if (doormanResponse == null || doormanResponse.errorMessage != null) {
        throw IllegalArgumentException("Doorman request to update node mapping failed: ${doormanResponse?.errorMessage ?: "no response from Doorman."}")
    }
    menuLogger.info("Successfully added node to ${if (privateNetworkId != null) { "private network $privateNetworkId" } else { "public network"}}) in Doorman service")
}
