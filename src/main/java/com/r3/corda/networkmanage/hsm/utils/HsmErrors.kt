/*
 * Translates HSM error codes into exceptions whose messages point at the config key to check.
 */
package com.r3.corda.networkmanage.hsm.utils

import hsmstandin.HsmException

/**
 * Turns an HSM error into an exception whose message tells the user what to fix; any other exception is
 * returned unchanged.
 */
fun mapCryptoServerException(exception: Exception): Exception {
    // An exception that is not an HSM one comes back as the same instance.
    val hsmException = exception as? HsmException ?: return exception
    // An unlisted code is shown in hex, e.g. 255 as 0xff.
    val hint = when (hsmException.errorCode) {
        HsmException.DEVICE_UNREACHABLE -> "The HSM cannot be reached. Check keyStore.host and keyStore.port."
        HsmException.AUTHENTICATION_FAILED -> "HSM authentication failed: wrong user name or password. Check keyStore.users."
        HsmException.NOT_LOGGED_IN -> "No HSM user is logged in. Check keyStore.users."
        HsmException.KEY_NOT_FOUND -> "The key was not found in the HSM. Check the key's alias and group."
        HsmException.UNKNOWN_CURVE -> "The HSM does not support the curve. Use NIST-P256, NIST-P384 or NIST-P521."
        else -> "HSM error 0x${Integer.toHexString(hsmException.errorCode)}."
    }
    // The HSM exception stays attached as the cause.
    return IllegalStateException("$hint (${hsmException.message})", hsmException)
}

/**
 * Both functions compile to a static mapCryptoServerException(Exception) in the same file class;
 * the JvmName keeps their JVM signatures apart.
 */
@JvmName("mapCryptoServerExceptionOf")
fun Exception.mapCryptoServerException(): Exception = mapCryptoServerException(this)
