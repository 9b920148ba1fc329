/*
 * Describes a single HSM key as one kind of KeyConfig.
 */
package com.r3.corda.networkmanage.utilities.tools.common

/**
 * Every field except group and alias has a default, and group may be null. Only alias is passed on
 * to KeyConfig.
 */
data class HsmKeyConfig(
        val group: String?,
        val specifier: Int = 1,
        override val alias: String,
        val storeExternal: Boolean = false,
        val override: Int = 0,
        val export: Int = 0,
        val curve: String = "NIST-P256",
        val genMechanism: Int = 4
) : KeyConfig(alias)
