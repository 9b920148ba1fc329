/*
 * Checks that mapCryptoServerException turns each listed HSM error code into a message containing
 * an actionable hint plus the device's own message, with the original as cause. An unlisted code
 * gets a generic hint naming the code. Any other exception is returned as the same object, and the
 * extension form behaves identically.
 */
package com.r3.corda.networkmanage.hsm.utils

import hsmstandin.HsmException
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertSame

class HsmErrorsTest {
    @Test
    fun `HSM error codes become messages a user can act on and other exceptions pass through`() {
        mapOf(HsmException.DEVICE_UNREACHABLE to "cannot be reached", HsmException.AUTHENTICATION_FAILED to "wrong user name or password",
                HsmException.NOT_LOGGED_IN to "No HSM user is logged in", HsmException.KEY_NOT_FOUND to "key was not found",
                HsmException.UNKNOWN_CURVE to "does not support the curve", 0x7f to "HSM error 0x7f").forEach { (code, hint) ->
            val original = HsmException(code, "device says $code")
            val mapped = mapCryptoServerException(original)
            assertContains(mapped.message!!, hint)
            assertContains(mapped.message!!, "device says $code")
            assertSame(original, mapped.cause)
            // The extension function and the plain function must give the same message.
            assertEquals(mapped.message, original.mapCryptoServerException().message)
        }
        val other = IllegalArgumentException("not an HSM error")
        assertSame(other, mapCryptoServerException(other))
        assertSame(other, other.mapCryptoServerException())
    }
}
