package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.utilities.ToolCommand
import picocli.CommandLine.ParentCommand
import java.util.concurrent.Callable

/**
 * Base of every tool: picocli calls it and it runs [executeCommand]. Failures propagate to the
 * program's start, which turns them into the exit code.
 */
abstract class NetworkServicesTool : Callable<Int> {
    /** The command this tool runs under; the program's root command for the top-level tools. */
    @ParentCommand
    private var parentCommand: Any? = null

    abstract fun executeCommand()

    override fun call(): Int {
        executeCommand()
        return 0
    }

    /** True when the program's start has handed its arguments to the root command. */
    fun argsInitialized(): Boolean = (parentCommand as? ToolCommand)?.argsInitialized() ?: false
}

/** Marks the tools that work on an HSM. */
interface HsmTool
