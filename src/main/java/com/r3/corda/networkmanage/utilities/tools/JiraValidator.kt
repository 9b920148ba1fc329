/*
 * Checks that the Jira settings inside a doorman configuration still work. It logs in to Jira and
 * asks for the user's permissions on the configured project. executeCommand reads the lazily
 * parsed config property, takes the Jira section out of the doorman workflow config and passes it
 * to validateJira. Each failure ends as a NetworkServicesErrorWithCode whose code is the ordinal
 * of a JiraValidateExitFlags value. The file path and the old-format flag come from the
 * configParser mixin, which picocli fills in before config is first read.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.atlassian.jira.rest.client.api.RestClientException
import com.atlassian.jira.rest.client.api.domain.input.MyPermissionsInput
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory
import com.r3.corda.networkmanage.common.utils.logger
import com.r3.corda.networkmanage.common.utils.menuLogger
import com.r3.corda.networkmanage.common.utils.renderWithoutPasswords
import com.r3.corda.networkmanage.compatibility.upgradeServices
import com.r3.corda.networkmanage.doorman.DoormanConfig
import com.r3.corda.networkmanage.doorman.JiraConfig
import com.r3.corda.networkmanage.doorman.NetworkManagementServerConfig
import com.r3.corda.networkmanage.shared.errors.JiraValidateExitFlags
import com.r3.corda.networkmanage.shared.utils.ConfigFilePathArgsParser
import com.r3.corda.networkmanage.shared.utils.NetworkServicesErrorWithCode
import com.r3.cordacrossports.UnknownConfigKeysPolicy
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import java.net.URI
import kotlin.reflect.KClass
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin

@Command(
        name = "jira-validate",
        header = ["Jira validation tool"],
        description = ["Tool to test the credentials within the Doorman's Jira configuration and to thus ensure the server is still contactable by the Doorman. The tool will make a connection using the credentials specified in the configuration file to the Jira instance and validate permissions for the user."])
class JiraValidator : NetworkServicesTool() {
    @Mixin
    lateinit var configParser: ConfigFilePathArgsParser

    /**
     * Parsed once, on first access, and yields only the doorman section, which is null when the
     * server config has none. A missing or unreadable file fails the require checks with
     * IllegalArgumentException before any parsing, outside the error mapping below.
     */
    private val config: DoormanConfig? by lazy {
        val configFile = configParser.configFile
        // With the old-format flag set, the parsed tree is passed through upgradeServices before
        // being bound to NetworkManagementServerConfig.
        val upgradeFunction: ((Config, KClass<*>) -> Config)? = if (configParser.configIsOld) ::upgradeServices else null
        val file = configFile.toFile()
        require(file.exists()) { "Config file ${configFile.toAbsolutePath().normalize()} does not exist!" }
        require(file.canRead()) { "Config file ${configFile.toAbsolutePath().normalize()} is not readable" }
        val serverConfig = try {
            // resolve() expands ${...} substitutions here, so a bad reference surfaces as
            // UnresolvedSubstitution in the catch below.
            val parsed = ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
            val upgraded = if (upgradeFunction != null) {
                logger.info("Upgrading configuration to new format")
                upgradeFunction(parsed, NetworkManagementServerConfig::class)
            } else {
                parsed
            }
            // Logged with passwords removed, after any upgrade, so the log shows the tree that is
            // actually bound.
            logger.info(upgraded.renderWithoutPasswords())
            // Unknown keys are ignored at this level, unlike the Jira section, which is parsed
            // with a failing policy in executeCommand.
            upgraded.parseAs<NetworkManagementServerConfig>(net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy.IGNORE::handle)
        } catch (e: Exception) {
            // Config errors become user-facing messages: bad substitutions and missing fields turn
            // into IllegalArgumentException, and anything else into IllegalStateException wrapping
            // the cause.
            when (e) {
                is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException(
                        "Config substitution error: ${e.message}.\n" +
                                "Look for \${some variable} entries in your config file and check if they are specified correctly")
                is ConfigException.Missing -> throw IllegalArgumentException(
                        "Config field missing: ${e.message}.\n" +
                                "Please consult configuration documentation. If you are attempting to run with an old config " +
                                "file then run with --config-is-old flag to coerce into new format.")
                else -> throw IllegalStateException("Error whilst parsing config.", e)
            }
        }
        serverConfig.doorman
    }

    override fun executeCommand() {
        // Any failure while reading the Jira section is reported as "not configured"
        val jiraConfig = try {
            // Binds the doorman workflow config to JiraConfig and fails on unknown keys. This is
            // also where config is first read, so a failure to parse the whole file is caught here
            // as well. Kotlin's lazy does not keep a thrown exception, so the config read in the
            // when below runs the parsing again and throws the same error there.
            config?.workflow?.config?.parseAs<JiraConfig>(UnknownConfigKeysPolicy.FAIL::handle)
        } catch (e: Throwable) {
            null
        }

        when{
            // Order matters: a missing doorman section is reported before a missing Jira section,
            // because a null config also leaves jiraConfig null.
            config == null -> JiraValidateExitFlags.NotConfiguredAsDoorman.let {
                logger.error(it.msg(""))
                throw NetworkServicesErrorWithCode(it.msg(""), it.ordinal)
            }
            jiraConfig == null -> JiraValidateExitFlags.JiraNotConfigured.let {
                logger.error(it.msg(""))
                throw NetworkServicesErrorWithCode(it.msg(""), it.ordinal)
            }
            else -> validateJira(jiraConfig)
        }
    }

    private fun validateJira(config: JiraConfig) {
        menuLogger.info("Validating Jira: ${config.username}@${config.address}")
        // Creates a client with basic authentication; no request is sent until the permissions
        // call below.
        val jiraWebAPI = AsynchronousJiraRestClientFactory().createWithBasicHttpAuthentication(URI(config.address), config.username, config.password)
        try {
            // claim() blocks until the request finishes; a normal return means the credentials
            // reached the project, and the method goes on to log success.
            jiraWebAPI.myPermissionsRestClient.getMyPermissions(MyPermissionsInput(config.projectCode, null, null, null)).claim()
        } catch (e: RestClientException) {
            // statusCode is optional; with no code the value is null, and the else branch reports
            // "response code null".
            val errorCode = e.statusCode.orElse(null)
            when (errorCode) {
                // For example, a 404 for project code ABC reports InvalidProject with ABC in the
                // message and InvalidProject's ordinal as the code.
                401 -> throw NetworkServicesErrorWithCode(JiraValidateExitFlags.InvalidUser.msg(config.username), JiraValidateExitFlags.InvalidUser.ordinal)
                403 -> throw NetworkServicesErrorWithCode(JiraValidateExitFlags.InvalidPassword.msg(""), JiraValidateExitFlags.InvalidPassword.ordinal)
                404 -> throw NetworkServicesErrorWithCode(JiraValidateExitFlags.InvalidProject.msg(config.projectCode), JiraValidateExitFlags.InvalidProject.ordinal)
                else -> throw NetworkServicesErrorWithCode("Unknown error [response code $errorCode]", JiraValidateExitFlags.UnknownError.ordinal)
            }
        } catch (e: RuntimeException) {
            // Reached only by runtime failures other than RestClientException, which is caught
            // first; with no message there is nothing to inspect, so it is reported as an unknown
            // error.
            if(e.message == null) throw NetworkServicesErrorWithCode(JiraValidateExitFlags.UnknownError.msg(""), JiraValidateExitFlags.UnknownError.ordinal)
            when {
                // An unresolvable host is recognised by the UnknownHostException prefix of the
                // message and reported as InvalidUrl with the configured address.
                e.message!!.startsWith("java.net.UnknownHostException:") -> throw NetworkServicesErrorWithCode(JiraValidateExitFlags.InvalidUrl.msg(config.address), JiraValidateExitFlags.InvalidUrl.ordinal)
                else -> throw NetworkServicesErrorWithCode(JiraValidateExitFlags.UnknownError.msg(""), JiraValidateExitFlags.UnknownError.ordinal)
            }
        } catch (e: Exception) {
            // Checked exceptions land here and are all reported as unknown errors.
            throw NetworkServicesErrorWithCode(JiraValidateExitFlags.UnknownError.msg(""), JiraValidateExitFlags.UnknownError.ordinal)
        }
        menuLogger.info("  SUCCESS: Jira credentials validated")
    }
}
