/*
 * Adds a node, given by its X.500 legal name, to an existing private network. It first looks the
 * network up in the Network Map database. With --local-only it writes only the local
 * node-to-network mapping. Otherwise it updates the Doorman's record first and then tries the
 * local write. Both storage objects are built lazily from the inherited database, so they are
 * created only when executeCommand first uses them.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentNodeInfoStorage
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import com.r3.corda.networkmanage.utilities.tools.pnminterface.PrivateNetworkSubCommands
import com.r3.corda.networkmanage.utilities.tools.pnminterface.UUIDConverter
import com.r3.corda.networkmanage.utilities.tools.pnminterface.updateNodeMappingInDoorman
import net.corda.core.identity.CordaX500Name
import picocli.CommandLine
import java.util.UUID

@CommandLine.Command(name = "add", description = ["Move a node into a private network"])
class AddNodeToPrivateNetwork : PrivateNetworkSubCommands() {
    @CommandLine.Option(names = ["-i", "--id"],
            required = true, description = ["The UUID of the private network to which the node should be added."],
            converter = [UUIDConverter::class], type = [UUID::class])
    lateinit var id: UUID

    @CommandLine.Option(names = ["-n", "--node"], required = true, description = ["The full legal identity (x500 format) of the node"])
    lateinit var identity: String

    @CommandLine.Option(names = ["-l", "--local-only"], description = ["If set, will only persist the new private network to the",
        "Network Map's DB (and not the Doorman)."])
    private var localOnly: Boolean = false

    private val pnmStorage: PersistentPrivateNetworkMapStorage by lazy {
        PersistentPrivateNetworkMapStorage(database)
    }

    private val nodeInfoStorage: PersistentNodeInfoStorage by lazy {
        PersistentNodeInfoStorage(database)
    }

    override fun executeCommand() {
        // The doorman section of the config is needed only when the Doorman is to be updated, so a
        // config without it is accepted when --local-only is set.
        if (!localOnly && config.networkMap?.doorman == null) {
            throw IllegalArgumentException("Local only disabled, therefore the Network Map config must specify the doorman details")
        }

        menuLogger.info("Adding node to private network. identity=$identity, private network=$id")
        // An unknown UUID stops the command here, before either the Doorman or the Network Map
        // database is changed.
        val privateNetwork = pnmStorage.getPrivateNetworkMapInfo(id) ?: throw IllegalArgumentException("Cannot find a private network with ID $id")

        // parse throws on a malformed name, which also happens before anything is written.
        val x500Identity = CordaX500Name.parse(identity)

        if (localOnly) {
            nodeInfoStorage.addNodeToPrivateNetwork(x500Identity, privateNetwork)
        } else {
            // First, update the doorman record
            updateNodeMappingInDoorman(requireNotNull(config.networkMap), x500Identity, id)

            // At this point the Doorman mapping is already stored, so any exception from the local
            // write is logged and swallowed rather than rethrown. The log message treats that
            // exception as the node not having published its node info yet.
            try {
                menuLogger.info("Attempting to add node $identity to private network in Network Map service...")
                nodeInfoStorage.addNodeToPrivateNetwork(x500Identity, privateNetwork)
            } catch(e: Exception) {
                menuLogger.info("Node info not published yet for node $identity. The private network mapping will "
                        + "be updated when the node first publishes its node info.")
            }
        }

        menuLogger.info("Successfully added node $identity to private network $id")
    }
}
