/*
 * Routes the private-networks command to one of its four picocli subcommands, and prints usage
 * when no subcommand is named. It also provides a helper that asks the Doorman service to assign a
 * node identity to a private network, or to the public network when the id is null. executeCommand
 * parses the parent command's raw args again with its own CommandLine, so picocli must inject
 * parent before it runs. The helper connects, sends one request, closes the client and throws when
 * there is no response or the response carries an error.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.doorman.NetworkMapConfig
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.utilities.ToolCommand
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.AddNodeToPrivateNetwork
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.ListPrivateNetworks
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.MoveNodeToPublicNetwork
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.NewPrivateNetworks

import net.corda.core.identity.CordaX500Name
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.ParentCommand
import java.util.UUID
import java.util.concurrent.TimeUnit

@Command(name = commandName,
        description = [
            "Utility tools for operating on Private Networks existing",
            "within a Network Map service."
        ],
        subcommands = [
            ListPrivateNetworks::class,
            NewPrivateNetworks::class,
            AddNodeToPrivateNetwork::class,
            MoveNodeToPublicNetwork::class
        ])
class PrivateNetworkManagementTool : NetworkServicesTool() {
    @ParentCommand
    lateinit var parent: ToolCommand

    private val commandLine = CommandLine(this)

    override fun executeCommand() {
        // When argsInitialized reports false, nothing is parsed and usage is shown instead.
        if (!argsInitialized()) {
            printHelp()
            return
        }
        // parse returns the chain of matched commands, outermost first, so the last entry is the
        // deepest one named on the command line.
        val commandParsed = commandLine.parse(*parent.args)
        // If the deepest match is this command itself, the user gave no subcommand, so there is
        // nothing to run.
        if (commandParsed.last().commandName == commandName) {
            printHelp()
            return
        }
        // RunLast executes only the most specific command in the parse result, which is the chosen
        // subcommand.
        CommandLine.RunLast().handleParseResult(commandParsed.last().parseResult)
    }

    private fun printHelp() {
        menuLogger.error("No command specified, see below for accepted options")
        commandLine.usage(System.err)
    }
}

const val commandName = "private-networks"

fun updateNodeMappingInDoorman(config: NetworkMapConfig, x500Identity: CordaX500Name, privateNetworkId: UUID?) {
    // Fails with IllegalArgumentException when the config has no doorman section.
    val doormanConfig = requireNotNull(config.doorman)
    menuLogger.info("Connecting to Doorman service at ${doormanConfig.host}:${doormanConfig.port}, usingSSL: ${doormanConfig.sslEnabled}...")
    val doormanClient = DoormanServiceClient(doormanConfig.host,
            doormanConfig.port,
            doormanConfig.buildSocketConfig(config)).apply {
        // If connect or the 10-second wait fails, for example with a TimeoutException, the client
        // is closed before rethrowing, because the use block below only covers a client that
        // connected.
        try {
            connect()
            waitForConnection().get(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            close()
            throw e
        }
    }
    menuLogger.info("Adding node $x500Identity to ${if (privateNetworkId != null) { "private network $privateNetworkId" } else { "public network"}} in Doorman service...")
    // use closes the client after the request, even when get throws or times out after 10 seconds.
    val doormanResponse = doormanClient.use { doormanClient ->
        doormanClient.addNodeToPrivateNetwork(x500Identity, privateNetworkId).get(10, TimeUnit.SECONDS)
    }
    // A null response and a response with an errorMessage both count as failure, and the message
    // falls back to "no response" when the response is null.
    if (doormanResponse == null || doormanResponse.errorMessage != null) {
        throw IllegalArgumentException("Doorman request to update node mapping failed: ${doormanResponse?.errorMessage ?: "no response from Doorman."}")
    }
    menuLogger.info("Successfully added node to ${if (privateNetworkId != null) { "private network $privateNetworkId" } else { "public network"}}) in Doorman service")
}
