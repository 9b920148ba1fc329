/*
 * Moves a node back to the public network by passing null as its network, both to the Doorman
 * update and to the Network Map storage call. Unlike adding a node, it looks up no existing
 * network. There is also no catch around the local write, so if that write fails, the exception
 * propagates after the Doorman has already been changed.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNodeInfoStorage
import com.r3.corda.networkmanage.utilities.tools.pnminterface.PrivateNetworkSubCommands
import com.r3.corda.networkmanage.utilities.tools.pnminterface.updateNodeMappingInDoorman
import net.corda.core.identity.CordaX500Name
import picocli.CommandLine

@CommandLine.Command(name = "move-to-public", description = ["Move a node from a private network into the public network"])
class MoveNodeToPublicNetwork : PrivateNetworkSubCommands() {
    @CommandLine.Option(names = ["-n", "--node"], required = true, description = ["The full legal identity (x500 format) of the node"])
    lateinit var identity: String

    @CommandLine.Option(names = ["-l", "--local-only"], description = ["If set, will only persist the new private network to the",
        "Network Map's DB (and not the Doorman)."])
    private var localOnly: Boolean = false

    private val nodeInfoStorage: PersistentNodeInfoStorage by lazy {
        PersistentNodeInfoStorage(database)
    }

    override fun executeCommand() {
        // The same rule as when adding applies: doorman details are required unless --local-only
        // is set.
        if (!localOnly && config.networkMap?.doorman == null) {
            throw IllegalArgumentException("Local only disabled, therefore the Network Map config must specify the doorman details")
        }

        menuLogger.info("Moving node node to public network. identity=$identity")
        val x500Identity = CordaX500Name.parse(identity)

        if (!localOnly) {
            // A null network ID is how this command asks for the public network.
            updateNodeMappingInDoorman(requireNotNull(config.networkMap), x500Identity, null)
        }

        menuLogger.info("Adding node $x500Identity to public network in Network Map service...")
        // This runs on both paths. Storing a null private network is how public membership is
        // recorded locally.
        nodeInfoStorage.addNodeToPrivateNetwork(x500Identity, null)

        menuLogger.info("Successfully added node $x500Identity to public network in Network Map service.")
    }

}
