package com.r3.corda.networkmanage.utilities.tools.compatibility

import com.r3.corda.networkmanage.utilities.tools.common.LocalCsrSignerConfig
import com.r3.corda.networkmanage.utilities.tools.local.CrlGeneratorConfig
import com.r3.ezm.core.compatibility.ConfigUpgrade
import com.r3.ezm.core.compatibility.ConfigUpgrades
import com.r3.ezm.core.compatibility.Moved
import com.r3.ezm.core.compatibility.To
import com.r3.ezm.core.compatibility.upgrade
import com.typesafe.config.Config
import kotlin.reflect.KClass

/**
 * Upgrade rules per config class. Each rule moves an old key to a new one when its condition holds
 * on the config being upgraded.
 */
private val registeredToolUpgrades: List<ConfigUpgrades<*>> = listOf(
        ConfigUpgrades(LocalCsrSignerConfig::class, listOf(
                Moved("certificate.signingKeyAlias", To("certificate.signingKey.alias", {
                    // Guarded on the old key, so configs already in the new shape are left as they
                    // are.
                    hasPath("certificate.signingKeyAlias")
                })),
                Moved("certificate.signingKeyPassword", To("certificate.signingKey.password", {
                    hasPath("certificate.signingKeyPassword")
                })),
                Moved("certificate.isCa", To("certificate.isSelfSigned", {
                    // It will always be true for certificate config path
                    hasPath("certificate")
                })),
                Moved("certificate.isCa", To("certificate.issuesCertificates", {
                    // It will always be true for certificate config path
                    hasPath("certificate")
                }))
        )),
        ConfigUpgrades(CrlGeneratorConfig::class, listOf(
                Moved("crl.signingKeyAlias", To("crl.signingKey.alias", {
                    hasPath("crl.signingKeyAlias")
                })),
                Moved("crl.signingKeyPassword", To("crl.signingKey.password", {
                    hasPath("crl.signingKeyPassword")
                }))
        ))
)

/**
 * Keyed by config class, then by old path. Each path holds all of its rules, in order, so one old
 * key can move to several new ones.
 */
val utilityUpgradeRules: Map<KClass<*>, Map<String, List<ConfigUpgrade>>> = registeredToolUpgrades.associate {
    it.forClass to it.upgrades.groupBy { upgrade -> upgrade.path }
}

fun upgradeUtilities(config: Config, t: KClass<*>): Config {
    return upgrade(config, t, utilityUpgradeRules)
}
