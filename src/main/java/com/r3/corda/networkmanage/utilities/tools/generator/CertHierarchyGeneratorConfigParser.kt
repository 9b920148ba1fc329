/*
 * Picks the concrete generator config from keyStore.provider, treating a missing key as "local",
 * and ignores unknown keys in both cases.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.cordacrossports.ConfigParser
import com.r3.cordacrossports.parseAs
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy

class CertHierarchyGeneratorConfigParser : ConfigParser<CertHierarchyGeneratorConfig> {
    override fun parse(config: Config): CertHierarchyGeneratorConfig {
        // Only a missing key falls back to "local"; a value that cannot be read as a string still
        // throws.
        val provider = try {
            config.getString("keyStore.provider")
        } catch (e: ConfigException.Missing) {
            "local"
        }
        // Matching ignores case, so "HSM" parses as hsm, while a value such as "pkcs" throws.
        return when (provider.toLowerCase()) {
            "hsm" -> config.parseAs<HsmCertHierarchyGeneratorConfig>(UnknownConfigKeysPolicy.IGNORE::handle)
            "local" -> config.parseAs<LocalCertHierarchyGeneratorConfig>(UnknownConfigKeysPolicy.IGNORE::handle)
            else -> throw IllegalArgumentException("Unsupported provider : '$provider'")
        }
    }
}
