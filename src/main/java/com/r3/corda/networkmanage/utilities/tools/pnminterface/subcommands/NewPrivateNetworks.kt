/*
 * Creates a private network with a fresh random UUID, the given name and an auto-enrol flag, and
 * records it first in the Doorman (unless local-only is set) and then in the Network Map database.
 * executeCommand checks the doorman config, generates the id and calls
 * persistPrivateNetworkToDoorman. That method connects, sends the request and closes the client
 * before the local write uses the inherited database. Because the Doorman step runs first and
 * throws on failure, a failed remote call leaves nothing written locally.
 */
package com.r3.corda.networkmanage.utilities.tools.pnminterface.subcommands

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.doorman.RemoteEZMServiceConfig
import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.corda.networkmanage.shared.persistence.impl.PersistentPrivateNetworkMapStorage
import com.r3.corda.networkmanage.utilities.tools.pnminterface.PrivateNetworkSubCommands
import java.util.UUID
import java.util.concurrent.TimeUnit
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "new", header = ["Create a new private network"])
class NewPrivateNetworks : PrivateNetworkSubCommands() {
  @Option(names = ["-n", "--name"], description = [
    "A human readable name of the Private Network.",
    "For example, \"Customer Name UAT\""],
      required = true)
  lateinit var networkName: String

  @Option(names = ["-a", "--auto-enrol"], description = [
    "If set, the created private network will support automatic",
    "enrollment by nodes during registration."])
  private var autoEnrol: Boolean = false

  @Option(names = ["-l", "--local-only"], description = [
    "If set, will only persist the new private network to the",
    "Network Map's DB (and not the Doorman)."])
  private var localOnly: Boolean = false

  override fun executeCommand() {
    // This check runs up front, so a missing doorman config fails before any id is generated or
    // anything is persisted.
    if (!localOnly) require(config.networkMap?.doorman != null) { "Local only disabled, therefore the Network Map config must specify the doorman details" }

    val newPrivateNetworkUUID = UUID.randomUUID()

    consoleLogger.info("Creating new Private Network - $newPrivateNetworkUUID, \"$networkName\", $autoEnrol")

    // Any exception from the Doorman step skips the Network Map write below.
    if (!localOnly) {
      persistPrivateNetworkToDoorman(newPrivateNetworkUUID)
    }

    consoleLogger.info("Persisting new Private Network to Network Map service...")
    val pnmStorage = PersistentPrivateNetworkMapStorage(database)
    pnmStorage.newPrivateNetwork(newPrivateNetworkUUID, networkName, autoEnrol)
    consoleLogger.info("Successfully created new Private Network - $newPrivateNetworkUUID, \"$networkName\", $autoEnrol")
  }

  private fun persistPrivateNetworkToDoorman(newPrivateNetworkUUID: UUID) {
    // These repeat the check from executeCommand to get non-null types; they hold because this
    // method is only called when localOnly is false.
    val networkMap = requireNotNull(config.networkMap)
    val doormanConfig: RemoteEZMServiceConfig = requireNotNull(networkMap.doorman)

    consoleLogger.info("Connecting to Doorman service at ${doormanConfig.host}:${doormanConfig.port} ssl enabled:${doormanConfig.SSLEnabled}...")
    // The outer catch logs a connection hint for any failure and rethrows. The inner catch closes
    // the client if connect or the 10-second wait fails, so the client is closed on that path too.
    val client = try{
      val client = DoormanServiceClient(doormanConfig.host, doormanConfig.port, doormanConfig.buildSocketConfig(networkMap))
      try {
        client.connect()
        client.waitForConnection().get(10L, TimeUnit.SECONDS)
      } catch(e: Exception) {
        client.close()
        throw e
      }
      client
    } catch(e: Exception) {
      consoleLogger.error("Could not connect to Doorman service: ${e.message.orEmpty()}.\n" +
          "Please check that the given Doorman host is correct and that the Doorman service is running.")

      throw e
    }

    consoleLogger.info("Persisting new Private Network to Doorman service...")

    // use closes the client after the request whether it returns or throws; a reply slower than 10
    // seconds ends in a TimeoutException.
    val response = client.use {
      client.newPrivateNetwork(newPrivateNetworkUUID, networkName, autoEnrol)
          .get(10L, TimeUnit.SECONDS)
    }

    // A null response and one carrying an errorMessage both count as failure; with no response the
    // message ends "no response from Doorman."
    if(response == null || response.errorMessage != null) {
      val errorMessage = response?.errorMessage ?: "no response from Doorman."

      throw IllegalArgumentException("Doorman request to create new private network failed: $errorMessage")
    } else {
      consoleLogger.info("Successfully persisted new Private Network to Doorman service")
    }
  }
}
