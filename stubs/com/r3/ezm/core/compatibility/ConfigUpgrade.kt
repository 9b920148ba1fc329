// Stand-in for the messaging library's config upgrade rules: each rule rewrites one old path.
package com.r3.ezm.core.compatibility

import com.typesafe.config.Config
import kotlin.reflect.KClass

interface ConfigUpgrade {
    val path: String
    /** Rewrites [path] in [config] as it stands in [original], the config before any rule of that path ran. */
    fun apply(config: Config, original: Config): Config
}

/** The new path, and the condition (read on the config being upgraded) under which a move happens. */
data class To(val newPath: String, val condition: Config.() -> Boolean)

data class Moved(override val path: String, val to: To) : ConfigUpgrade {
    override fun apply(config: Config, original: Config): Config =
            if (original.hasPath(path) && to.condition(original)) config.withoutPath(path).withValue(to.newPath, original.getValue(path)) else config
}

data class ConfigUpgrades<T : Any>(val forClass: KClass<T>, val upgrades: List<ConfigUpgrade>)

/** An old path may have several rules, so one old key can move to several new ones. */
fun upgrade(config: Config, forClass: KClass<*>, rules: Map<KClass<*>, Map<String, List<ConfigUpgrade>>>): Config =
        rules[forClass].orEmpty().values.fold(config) { upgraded, pathRules -> pathRules.fold(upgraded) { moved, rule -> rule.apply(moved, upgraded) } }
