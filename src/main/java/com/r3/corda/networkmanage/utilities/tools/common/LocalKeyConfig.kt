/*
 * Extends KeyConfig's alias with an algorithm name, defaulting to ECDSA_SECP256R1_SHA256, and a
 * nullable password.
 */
package com.r3.corda.networkmanage.utilities.tools.common

data class LocalKeyConfig(override val alias: String,
                          val algorithm: String = "ECDSA_SECP256R1_SHA256",
                          val password: String?) : KeyConfig(alias)
