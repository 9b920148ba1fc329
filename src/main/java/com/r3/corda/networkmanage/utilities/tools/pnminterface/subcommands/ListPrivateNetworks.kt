/*
 * Prints every private network stored in the Network Map database as a fixed-width table with ID,
 * name and auto-enrolment columns, using the logger as its output.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands

import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import com.r3.corda.networkmanage.utilities.tools.pnminterface.PrivateNetworkSubCommands
import picocli.CommandLine

@CommandLine.Command(name = "list",
        header = ["List the currently available Private Networks"])
class ListPrivateNetworks: PrivateNetworkSubCommands() {

    override fun executeCommand() {
        val pnmStorage = PersistentPrivateNetworkMapStorage(database)

        // 36 is the length of a UUID's canonical hyphenated string, so the ID column needs no
        // padding.
        val UUID_WIDTH = 36
        val NAME_WIDTH = 50
        val AUTO_WIDTH = 7

        menuLogger.info(
                " Network ID".padEnd(UUID_WIDTH) + ' ' +
                " NAME".padEnd(NAME_WIDTH) + ' ' +
                " AUTO".padEnd(AUTO_WIDTH))
        menuLogger.info(
                "-".padEnd(UUID_WIDTH, '-') + ' ' +
                "-".padEnd(NAME_WIDTH, '-') + ' ' +
                "-".padEnd(AUTO_WIDTH, '-'))

        pnmStorage.getPrivateNetworks().forEach {
            // Names longer than 50 characters are cut to 47 and given "...", making exactly 50.
            // For example, a 60-character name keeps its first 47. Shorter names are padded to 50,
            // so the AUTO column stays aligned.
            val name = if (it.networkName.length > NAME_WIDTH) {
                it.networkName.substring(0, NAME_WIDTH - 3) + "..."
            } else {
                it.networkName.padEnd(NAME_WIDTH)
            }

            menuLogger.info("" +
                it.networkId.toString() + ' ' +
                name + ' ' +
                it.allowAutoEnrolment.toString())
        }
    }

}
