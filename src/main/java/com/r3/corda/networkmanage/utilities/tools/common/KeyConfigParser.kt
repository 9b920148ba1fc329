/*
 * Turns a Typesafe Config block into a KeyConfig, reading its provider string to pick whether the
 * block is parsed as the HSM or the local variant.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class KeyConfigParser : ConfigParser<KeyConfig> {
    override fun parse(config: Config): KeyConfig {
        val provider = config.getString("provider")
        // Matching is case-insensitive, so "HSM" selects HsmKeyConfig, keys the chosen class does
        // not declare are ignored, and any other provider value throws.
        return when (provider.toLowerCase()) {
            "hsm" -> config.parseAs(HsmKeyConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            "local" -> config.parseAs(LocalKeyConfig::class, UnknownConfigKeysPolicy.IGNORE::handle)
            else -> throw IllegalArgumentException("Unsupported provider : '$provider'")
        }
    }
}
