package com.r3.corda.networkmanage.protocol

import com.r3.corda.networkmanage.protocol.doorman.client.DoormanServiceClient
import com.r3.ezm.core.sockets.SocketConfig
import net.corda.core.identity.CordaX500Name
import org.junit.jupiter.api.Test
import servicesstandin.ServiceKind
import servicesstandin.StandInService
import java.util.UUID
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DoormanServiceClientTest {
    @Test
    fun `the doorman creates private networks and maps nodes only to known ones`() {
        StandInService(ServiceKind.DOORMAN, 0).use { doorman ->
            DoormanServiceClient("127.0.0.1", doorman.port, SocketConfig()).use { client ->
                client.connect()
                client.waitForConnection().get(5, SECONDS)
                val id = UUID.randomUUID()
                val unknown = UUID.randomUUID()
                val node = CordaX500Name.parse("O=Bank A, L=London, C=GB")
                assertNull(client.newPrivateNetwork(id, "Customer UAT", true).get(5, SECONDS)!!.errorMessage)
                assertNull(client.addNodeToPrivateNetwork(node, id).get(5, SECONDS)!!.errorMessage)
                assertNull(client.addNodeToPrivateNetwork(node, null).get(5, SECONDS)!!.errorMessage)
                assertEquals("Unknown private network $unknown", client.addNodeToPrivateNetwork(node, unknown).get(5, SECONDS)!!.errorMessage)
            }
        }
    }
}
