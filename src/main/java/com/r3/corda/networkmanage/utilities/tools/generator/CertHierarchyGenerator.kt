/*
 * Generates a whole certificate hierarchy from one config file. The tool parses the config,
 * upgrading the old format when flagged and ignoring unknown keys. It validates every certificate
 * config together, loads the certificate and network trust stores, and then generates each
 * certificate after the one whose key signs it. orderBySigner supplies that order.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.parseConfig
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.NetworkServicesTool
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import picocli.CommandLine

@CommandLine.Command(
        name = "cert-hierarchy-generator",
        header = ["Certificate hierarchy generator"],
        description = ["The purpose of the Certificate Hierarchy Generator is to generate a whole certificate hierarchy, with local or HSM keys, from one configuration file.\n" +
                "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
                "to the tool from the provided configuration file."])
class CertHierarchyGenerator : NetworkServicesTool() {
    /**
     * The mixin adds the -f/--config-file and --config-is-old options.
     */
    @CommandLine.Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    override fun executeCommand() {
        // The upgrade function is passed only for old-format configs, and unknown keys are ignored
        // rather than rejected.
        val config = parseConfig<CertHierarchyGeneratorConfig>(
                configParser.configFile,
                if (configParser.configIsOld) ::upgradeUtilities else null,
                null,
                UnknownConfigKeysPolicy.IGNORE::handle)
        val certificates = config.processCertificatesConfigs()
        // Every error is reported, and nothing is written when there is one.
        val errors = certificates.flatMap { it.validate(certificates) }
        errors.forEach { consoleLogger.error(it.message) }
        require(errors.isEmpty()) { "The certificate hierarchy configuration has ${errors.size} error(s)." }
        val certificatesStore = config.certificatesStore.loadStore(CertHierarchyGeneratorConfig.DEFAULT_CERTIFICATES_STORE_FILE, config.globalPassword)
        val networkTrustStore = config.networkTrustStore.loadStore(CertHierarchyGeneratorConfig.DEFAULT_NETWORK_TRUST_STORE_FILE, config.globalPassword)
        // Order matters: a certificate is generated only after its signer's key exists.
        for (certificate in orderBySigner(certificates)) {
            consoleLogger.info("Generating the certificate ${certificate.alias}...")
            certificate.generate(config.keyStore, certificates, certificatesStore, networkTrustStore)
        }
    }
}

/** Orders [certificates] so that each comes after the certificate whose key signs it. */
internal fun orderBySigner(certificates: List<DefaultCertificateConfig>): List<DefaultCertificateConfig> {
    // The list is built in rounds. Each round takes every remaining certificate that is
    // self-signed or whose signer matches a key alias already ordered. For example, with root
    // self-signed, doorman signed by root and node signed by doorman, the rounds give [root], then
    // [doorman], then [node].
    val ordered = mutableListOf<DefaultCertificateConfig>()
    var remaining = certificates
    while (remaining.isNotEmpty()) {
        val ready = remaining.filter { certificate -> certificate.isSelfSigned || ordered.any { it.validatedKey().alias == certificate.signer } }
        // If a round finds none ready, an IllegalArgumentException lists the remaining aliases, as
        // happens when two certificates sign each other.
        require(ready.isNotEmpty()) { "The certificates ${remaining.map { it.alias }} cannot be signed: their signers depend on each other." }
        ordered += ready
        // Compares by identity, so only the objects just placed are removed, even when two configs
        // are equal.
        remaining = remaining.filterNot { certificate -> ready.any { it === certificate } }
    }
    return ordered
}
