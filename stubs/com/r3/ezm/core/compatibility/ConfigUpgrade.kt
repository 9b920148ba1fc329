// Stand-in for the messaging library's config upgrade rules: each rule rewrites one old path.
package com.r3.ezm.core.compatibility

import com.typesafe.config.Config
import kotlin.reflect.KClass

interface ConfigUpgrade {
    val path: String
    fun apply(config: Config): Config
}

/** The new path, and the condition (read on the config being upgraded) under which a move happens. */
data class To(val newPath: String, val condition: Config.() -> Boolean)

data class Moved(override val path: String, val to: To) : ConfigUpgrade {
    override fun apply(config: Config): Config =
            if (config.hasPath(path) && to.condition(config)) config.withoutPath(path).withValue(to.newPath, config.getValue(path)) else config
}

data class ConfigUpgrades<T : Any>(val forClass: KClass<T>, val upgrades: List<ConfigUpgrade>)

fun upgrade(config: Config, forClass: KClass<*>, rules: Map<KClass<*>, Map<String, ConfigUpgrade>>): Config =
        rules[forClass].orEmpty().values.fold(config) { upgraded, rule -> rule.apply(upgraded) }
