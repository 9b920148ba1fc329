package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import picocli.CommandLine

// SKELETON
@CommandLine.Command(name = "cert-hierarchy-generator", header = ["Certificate hierarchy generator"], description = ["Generates a whole certificate hierarchy from one config."])
class CertHierarchyGenerator : NetworkServicesTool() {
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    override fun executeCommand(): Unit = TODO()
}
