package com.r3.corda.networkmanage.compatibility

import com.r3.ezm.core.compatibility.ConfigUpgrade
import com.r3.ezm.core.compatibility.upgrade
import com.typesafe.config.Config
import kotlin.reflect.KClass

/**
 * Upgrade rules for the server configs, keyed by config class and then by old path, as the tools'
 * own rules are. No server config has changed its shape yet, so there are none.
 */
val serviceUpgradeRules: Map<KClass<*>, Map<String, List<ConfigUpgrade>>> = emptyMap()

fun upgradeServices(config: Config, t: KClass<*>): Config = upgrade(config, t, serviceUpgradeRules)
