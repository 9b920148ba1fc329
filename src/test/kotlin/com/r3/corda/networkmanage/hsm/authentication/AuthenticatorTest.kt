/*
 * Checks that Authenticator logs every configured user in, hands the block the provider and users,
 * and returns the block's result. It also checks that a wrong password fails with
 * AUTHENTICATION_FAILED before the block runs, and that the session is logged off afterwards,
 * including when the block throws. The last part runs hsm-key-csr-generator with a bad password.
 */
package com.r3.corda.networkmanage.hsm.authentication

import com.r3.corda.networkmanage.hsm.configuration.HsmUserConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.runToolCommand
import hsmstandin.HsmException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class AuthenticatorTest {
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun clear() {
        // Clearing the property keeps it from leaking into other tests.
        System.clearProperty("hsm.standin.root")
    }

    @Test
    fun `every user logs in, a wrong password is refused and the session is logged off`() {
        System.setProperty("hsm.standin.root", dir.toString())
        Files.createDirectories(dir.resolve("3001@localhost"))
        // Gives alice and bob their passwords under the 3001@localhost directory. The command
        // config below also uses host localhost and port 3001.
        Files.writeString(dir.resolve("3001@localhost/users.properties"), "alice=pw1\nbob=pw2\n")
        val provider = createProvider("ROOT", 1, "3001@localhost")
        val alice = HsmUserConfig("alice", "pw1")
        // Once the session is logged off, opening the key store must fail with NOT_LOGGED_IN.
        val assertLoggedOff = { assertEquals(HsmException.NOT_LOGGED_IN, assertFailsWith<HsmException> { HsmX509Utilities.getAndInitializeKeyStore(provider) }.errorCode) }

        // Both users are passed to the block, and the key store it opens is empty, so 0 comes
        // back.
        assertEquals(0, Authenticator(listOf(alice, HsmUserConfig("bob", "pw2")), provider).connectAndAuthenticate { p, users ->
            HsmX509Utilities.getAndInitializeKeyStore(p).size().also { assertEquals(2, users.size) }
        })
        assertLoggedOff()

        var ran = false
        val refused = assertFailsWith<HsmException> {
            Authenticator(listOf(alice, HsmUserConfig("bob", "wrong")), provider).connectAndAuthenticate { _, _ -> ran = true }
        }
        assertEquals(HsmException.AUTHENTICATION_FAILED, refused.errorCode)
        // The block never ran, because authentication failed first.
        assertFalse(ran)
        assertLoggedOff()

        // The block's own exception (error throws IllegalStateException) propagates, and the
        // session is still logged off afterwards.
        assertFailsWith<IllegalStateException> { Authenticator(listOf(alice), provider).connectAndAuthenticate { _, _ -> error("block fails") } }
        assertLoggedOff()

        // Through the command: a wrong password ends non-zero and writes neither the key nor the CSR.
        val config = Files.writeString(dir.resolve("key.conf"), "keyStore { host = localhost, port = 3001, users = [{ username = alice, password = bad }] }\n" +
                "key { group = ROOT, alias = rootca }\nsubject = \"CN=Root\"\ncsrFile = \"${dir.resolve("root.csr")}\"\n")
        // The HSM failure carries no code of its own, so runToolCommand ends with 1.
        assertEquals(1, runToolCommand(arrayOf("hsm-key-csr-generator", "-f", config.toString())))
        assertFalse(Files.exists(dir.resolve("root.csr")))
        // Neither the CSR file nor a file for the ROOT key group was written.
        assertFalse(Files.exists(dir.resolve("3001@localhost/key-group-ROOT.p12")))
    }
}
