package com.r3.corda.networkmanage.utilities.tools.pnminterface

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.utilities.ToolCommand
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.AddNodeToPrivateNetwork
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.ListPrivateNetworks
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.MoveNodeToPublicNetwork
import com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands.NewPrivateNetworks

import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.ParentCommand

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
        if (!argsInitialized()) {
            printHelp()
            return
        }
        // The tool's own CommandLine re-parses the parent's raw arguments so that they are matched
        // against the subcommands listed above.
        val commandParsed = commandLine.parse(*parent.args)
        // If the last parsed command is this tool itself, no subcommand was given, so usage is
        // printed instead.
        if (commandParsed.last().commandName == commandName) {
            printHelp()
            return
        }
        // RunLast executes only the innermost matched subcommand.
        CommandLine.RunLast().handleParseResult(commandParsed.last().parseResult)
    }

    private fun printHelp() {
        menuLogger.error("No command specified, see below for accepted options")
        commandLine.usage(System.err)
    }
}
