/*
 * Validates a network's certificate setup from a configuration that names a trust store and a
 * certificate store. executeCommand first checks that the trust store holds a self-signed root
 * under the Corda root alias. It then builds certificate trees from the other store, prints them,
 * and uses findCertificateWithRole to search each tree depth first for the network map and doorman
 * roles. The run succeeds only if one tree holds both roles. Each failed check throws
 * IllegalArgumentException from require, so the first unmet check ends the run.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.compatibility.upgradeServices
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.utilities.tools.printing.CertificateTreeNode
import com.r3.corda.networkmanage.utilities.tools.printing.buildCertificateTreesFromStore
import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import io.bretty.console.tree.TreePrinter
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.X509Utilities
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import kotlin.reflect.KClass

/**
 *  Tool for checking correctness of the certificates. Currently the following things are checked:
 *  - the Truststore contains root certificate representing the Corda network;
 *  - there are certificates with the [CertRole.NETWORK_MAP] and the [CertRole.DOORMAN_CA] under the same root.
 */
@Command(name = "certs-validator",
        header = ["Certificates Validator"],
        description = ["The purpose of the Certificates Validator tool is to provide means for verifying the certificates being created for the Corda network.\n" +
            "The tool is intended to be executed automatically, therefore no human interaction is required. All necessary data is fed\n" +
            "to the tool from the provided configuration file.\n" +
            "For more information see: `Certificates Validator` documentation."])
class CertificatesValidator(config: CertificatesValidatorConfig? = null) : NetworkServicesTool() {

    /**
     * Filled by picocli from the command line and read only when no config was passed to the
     * constructor; if parsedConfig is read before picocli sets this, with a null constructor
     * argument, the lateinit access throws.
     */
    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * Built once, on first access; a config given to the constructor is used as it is, which skips
     * the file checks, parsing and upgrade.
     */
    val parsedConfig: CertificatesValidatorConfig by lazy {
        config ?: run {
            val file = configParser.configFile
            // The resolved config is rewritten by upgradeServices, toward the shape of
            // CertificatesValidatorConfig, only when the old-config flag is set.
            val upgradeFunction: ((Config, KClass<*>) -> Config)? = if (configParser.configIsOld) ::upgradeServices else null
            // These checks run outside the try, so their IllegalArgumentException reaches the
            // caller unwrapped.
            require(file.toFile().exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
            require(file.toFile().canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }
            try {
                // A missing file would give an empty config here, but the checks above have already
                // rejected that. Substitutions are resolved before any upgrade runs.
                val resolvedConfig = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
                val finalConfig = if (upgradeFunction != null) {
                    logger.info("Upgrading configuration to new format")
                    upgradeFunction(resolvedConfig, CertificatesValidatorConfig::class)
                } else {
                    resolvedConfig
                }
                logger.info(finalConfig.renderWithoutPasswords())
                // Keys that CertificatesValidatorConfig does not declare are ignored rather than
                // rejected.
                ConfigUtilities.parseAs(finalConfig, CertificatesValidatorConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            } catch (e: Exception) {
                // Two kinds of config error become IllegalArgumentException with hints; any other
                // exception raised in the try, including one from parseAs, is wrapped in
                // IllegalStateException.
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                            "Look for \${some variable} entries in your config file and check if they are specified correctly")
                    is ConfigException.Missing -> throw IllegalArgumentException("Config field missing: ${e.message}.\n" +
                            "Please consult configuration documentation. If you are attempting to run with an old config " +
                            "file then run with --config-is-old flag to coerce into new format.")
                    else -> throw IllegalStateException("Error whilst parsing config.", e)
                }
            }
        }
    }

    override fun executeCommand() {
        val trustStore = parsedConfig.networkRootTrustStore.loadCertificatesStore()
        // There should be a certificate called cordarootca
        val aliases = trustStore.aliases().asSequence().toList()
        require(aliases.isNotEmpty()) { "Expected at least one certificate in the ${parsedConfig.networkRootTrustStore.file} file." }
        consoleLogger.info("Found the following aliases in the ${parsedConfig.networkRootTrustStore.file}: $aliases")
        require(aliases.contains(X509Utilities.CORDA_ROOT_CA)) { "The ${parsedConfig.networkRootTrustStore.file} needs to have a root certificate under the ${X509Utilities.CORDA_ROOT_CA}."}
        consoleLogger.info("There is a certificate under the ${X509Utilities.CORDA_ROOT_CA}.")
        // Self-signedness is judged only by the issuer and subject names being equal.
        val rootCertificate = trustStore.getCertificate(X509Utilities.CORDA_ROOT_CA)
        // Check if the root certificate is self signed.
        require(rootCertificate.issuerX500Principal == rootCertificate.subjectX500Principal) { "The certificate under the ${X509Utilities.CORDA_ROOT_CA} needs to be self-signed." }
        // Verifying network store.
        consoleLogger.info("The following certificate hierarchies have been found in the ${parsedConfig.certificatesStore.file}:")
        // Each returned node is the root of one hierarchy; the trees are printed before the role
        // checks, so they appear even when a check fails.
        val roots = buildCertificateTreesFromStore(parsedConfig.certificatesStore.loadCertificatesStore())
        for (root in roots) {
            consoleLogger.info(TreePrinter.toString(root))
        }
        // Check whether there is certificate with DOORMAN role and NETWORK_MAP
        var expectedRolesWithCommonRoot = false
        var existsWithNetworkMap = false
        var existsWithDoorman = false
        // expectedRolesWithCommonRoot is reassigned on each pass, but the loop breaks as soon as
        // it is true, so afterwards it is true only if a single root has both roles beneath it.
        // Example: root A holds only a doorman and root B only a network map; both exists flags
        // become true, the common flag ends false, and the third require fails.
        for (root in roots) {
            val withNetworkMapRole = findCertificateWithRole(root, CertRole.NETWORK_MAP)
            val withDoormanRole = findCertificateWithRole(root, CertRole.DOORMAN_CA)
            existsWithDoorman = existsWithDoorman || withDoormanRole != null
            existsWithNetworkMap = existsWithNetworkMap || withNetworkMapRole != null
            expectedRolesWithCommonRoot = withDoormanRole != null && withNetworkMapRole != null
            if(expectedRolesWithCommonRoot){
                consoleLogger.info("Certificates with ${CertRole.NETWORK_MAP.name} and ${CertRole.DOORMAN_CA.name} " +
                        "exist and are successors of the same root certificate: ${root.certificateAlias}")
                break
            }
        }
        // A missing network map is reported before a missing doorman, and the common-root message
        // appears only when both exist.
        require(existsWithNetworkMap) { "A certificate with role ${CertRole.NETWORK_MAP.name} does not exist." }
        require(existsWithDoorman) { "A certificate with role ${CertRole.DOORMAN_CA.name} does not exist."}
        require(expectedRolesWithCommonRoot) { "Certificates with ${CertRole.NETWORK_MAP.name} and " +
                "${CertRole.DOORMAN_CA.name} role exist however they are not successors of the same root certificate."}
    }

}

/**
 * Pre-order depth-first search: the node is tested before its children and the first match is
 * returned, so with several matches only the earliest in child order is seen; the result is null
 * when no node in the subtree has the role.
 */
internal fun findCertificateWithRole(certificateNode: CertificateTreeNode, expectedRole: CertRole) : CertificateTreeNode? {
    if(certificateNode.certRole == expectedRole){
        return certificateNode
    }
    for(child in certificateNode.children){
        val successorCertificateNode = findCertificateWithRole(child, expectedRole)
        if(successorCertificateNode != null){
            return successorCertificateNode
        }
    }
    return null
}
