/*
 * Entry point of the tools program. A picocli root command lists every tool as a subcommand.
 * runToolCommand parses the arguments, runs the chosen tool and turns the outcome into an exit
 * code, which main passes to exitProcess. Before parsing, every level of subcommands gets a
 * -h/--help option.
 */
package com.r3.corda.networkmanage.utilities

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.shared.utils.NetworkServicesErrorWithCode
import com.r3.corda.networkmanage.utilities.tools.CertificatesValidator
import com.r3.corda.networkmanage.utilities.tools.ClientHealthCheckTool
import com.r3.corda.networkmanage.utilities.tools.JiraValidator
import com.r3.corda.networkmanage.utilities.tools.KeyCopier
import com.r3.corda.networkmanage.utilities.tools.ServerHealthCheckTool
import com.r3.corda.networkmanage.utilities.tools.generator.CertHierarchyGenerator
import com.r3.corda.networkmanage.utilities.tools.migration.DoormanMigrationTool
import com.r3.corda.networkmanage.utilities.tools.migration.NetworkMapMigrationTool
import com.r3.corda.networkmanage.utilities.tools.pnminterface.PrivateNetworkManagementTool
import picocli.CommandLine
import picocli.CommandLine.Command
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import com.r3.corda.networkmanage.utilities.tools.hsm.CertificateExtractor as HsmCertificateExtractor
import com.r3.corda.networkmanage.utilities.tools.hsm.CrlGenerator as HsmCrlGenerator
import com.r3.corda.networkmanage.utilities.tools.hsm.KeyCsrGenerator as HsmKeyCsrGenerator
import com.r3.corda.networkmanage.utilities.tools.local.CertificateUpdater as LocalCertificateUpdater
import com.r3.corda.networkmanage.utilities.tools.local.CrlGenerator as LocalCrlGenerator
import com.r3.corda.networkmanage.utilities.tools.local.CsrSigner as LocalCsrSigner
import com.r3.corda.networkmanage.utilities.tools.local.KeyCsrGenerator as LocalKeyCsrGenerator

@Command(name = "network-services-tools",
        mixinStandardHelpOptions = true,
        description = ["Tools that run the security services of a private certificate network."],
        subcommands = [
            CertificatesValidator::class,
            KeyCopier::class,
            JiraValidator::class,
            ClientHealthCheckTool::class,
            ServerHealthCheckTool::class,
            HsmKeyCsrGenerator::class,
            HsmCertificateExtractor::class,
            HsmCrlGenerator::class,
            LocalKeyCsrGenerator::class,
            LocalCsrSigner::class,
            LocalCertificateUpdater::class,
            LocalCrlGenerator::class,
            CertHierarchyGenerator::class,
            DoormanMigrationTool::class,
            NetworkMapMigrationTool::class,
            PrivateNetworkManagementTool::class
        ])
class ToolCommand {
    /** The arguments that follow the command's name, which a command with subcommands parses again. */
    lateinit var args: Array<String>

    /**
     * Reading a lateinit property before it is set throws, so this checks first. It is false for a
     * ToolCommand built without runToolCommand.
     */
    fun argsInitialized(): Boolean = ::args.isInitialized
}

/**
 * Runs the command named by the first argument. A command with its own subcommands dispatches to
 * them itself. A [NetworkServicesErrorWithCode] ends the program with its code; any other failure
 * prints its message and ends it with 1.
 */
fun runToolCommand(args: Array<String>): Int {
    // Drops the command name, so for "key-copier --srckeystore a" args becomes ["--srckeystore",
    // "a"]. Empty input gives an empty array.
    val toolCommand = ToolCommand().apply { this.args = args.drop(1).toTypedArray() }
    val commandLine = CommandLine(toolCommand)
    // The option must be added before execute parses, or a subcommand's --help would be rejected
    // as unknown.
    addHelpOption(commandLine.subcommands.values)
    // Picocli still parses first. On a parse error it returns its own code, 2 in ToolCommandTest,
    // without reaching this block.
    return commandLine.setExecutionStrategy { parseResult ->
        CommandLine.executeHelpRequest(parseResult) ?: run {
            // Only the first-level subcommand is looked at, so a nested subcommand is left to its
            // parent. A user object that is not a Callable is treated as no command.
            val command = parseResult.subcommand()?.commandSpec()?.userObject() as? Callable<*>
            if (command == null) {
                parseResult.commandSpec().commandLine().usage(System.err)
                // Running with no command name prints the usage to stderr and ends with 1.
                return@setExecutionStrategy 1
            }
            try {
                // The Callable's return value is ignored, and success is always 0.
                command.call()
                0
            } catch (e: Exception) {
                // Picocli wraps failures from call in ExecutionException. Unwrapping it makes both
                // the message and the exit code come from the real failure.
                val failure = (e as? CommandLine.ExecutionException)?.cause ?: e
                // The messages along the cause chain are joined, dropping nulls and duplicates.
                // For example, "Cannot sign" caused by "Key not found", which is in turn caused by
                // "Key not found", prints "Cannot sign: Key not found". When no message exists,
                // toString is printed instead.
                consoleLogger.error(generateSequence(failure) { it.cause }.mapNotNull { it.message }.distinct().joinToString(": ").ifEmpty { failure.toString() })
                (failure as? NetworkServicesErrorWithCode)?.code ?: 1
            }
        }
    }.execute(*args)
}

/** Gives every command, and the commands under it, a --help option. */
private fun addHelpOption(commands: Collection<CommandLine>) {
    for (command in commands) {
        command.commandSpec.addOption(CommandLine.Model.OptionSpec.builder("-h", "--help").usageHelp(true)
                .description("Show this help message and exit.").build())
        // The recursion reaches nested levels too, such as the subcommands of private-networks.
        addHelpOption(command.subcommands.values)
    }
}

fun main(args: Array<String>) {
    exitProcess(runToolCommand(args))
}
