/*
 * Checks that the root command registers all 16 tool names, and the four subcommands of
 * private-networks, and that a missing required option ends with a non-zero code.
 */
package com.r3.corda.networkmanage.utilities

import org.junit.jupiter.api.Test
import picocli.CommandLine
import kotlin.test.assertEquals

class ToolCommandTest {
    @Test
    fun `every command is registered under the root command`() {
        val commands = CommandLine(ToolCommand()).subcommands
        assertEquals(setOf("certs-validator", "key-copier", "jira-validate", "client-health-check", "server-health-check",
                "hsm-key-csr-generator", "hsm-cert-extractor", "hsm-crl-generator", "local-key-csr-generator", "local-csr-signer",
                "local-cert-updater", "local-crl-generator", "cert-hierarchy-generator", "doorman-migration", "network-map-migration",
                "private-networks"), commands.keys)
        assertEquals(setOf("list", "new", "add", "move-to-public"), commands.getValue("private-networks").subcommands.keys)
    }

    @Test
    fun `a command without its required option ends non-zero`() {
        // 2 is picocli's code for an invalid command line. It is returned before runToolCommand's
        // execution strategy is reached.
        assertEquals(2, runToolCommand(arrayOf("local-csr-signer")))
    }
}
