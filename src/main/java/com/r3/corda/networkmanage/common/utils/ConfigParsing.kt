/*
 * Loads a HOCON config file into a typed object, and renders configs for the log with every
 * password key removed. parseConfig checks the file, resolves it, layers on the fallback and the
 * optional upgrade, logs the result and then maps it; a parse failure comes out as an
 * IllegalArgumentException with a hint or as an IllegalStateException.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.cordacrossports.ConfigUtilities
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import org.slf4j.Logger
import java.nio.file.Path
import kotlin.reflect.KClass

/**
 * Reads [file], resolves its substitutions, falls back on [fallbackConfig] for absent keys,
 * upgrades it with [upgradeFunction] when given, and maps it onto [T].
 */
inline fun <reified T : Any> parseConfig(file: Path,
                                         noinline upgradeFunction: ((Config, KClass<*>) -> Config)?,
                                         fallbackConfig: Config?,
                                         noinline onUnknownKeys: (Set<String>, Logger) -> Unit): T {
    // These checks sit outside the try, so their IllegalArgumentException reaches the caller
    // unwrapped.
    require(file.toFile().exists()) { "Config file ${file.toAbsolutePath().normalize()} does not exist!" }
    require(file.toFile().canRead()) { "Config file ${file.toAbsolutePath().normalize()} is not readable" }
    try {
        // Substitutions are resolved before the fallback is attached, so a ${...} in the file
        // cannot refer to a key that only the fallback holds.
        val parsed = ConfigFactory.parseFile(file.toFile(), ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
        // withFallback keeps the file's values and fills in only the keys the file lacks.
        val resolved = if (fallbackConfig != null) parsed.withFallback(fallbackConfig) else parsed
        val finalConfig = if (upgradeFunction != null) {
            logger.info("Upgrading configuration to new format")
            upgradeFunction(resolved, T::class)
        } else {
            resolved
        }
        // Logged before mapping, so the config appears in the log even when parseAs then fails.
        logger.info(finalConfig.renderWithoutPasswords())
        return ConfigUtilities.parseAs(finalConfig, T::class, onUnknownKeys)
    } catch (e: Exception) {
        // Any other failure, including one thrown by the upgrade or by parseAs, is wrapped in an
        // IllegalStateException.
        when (e) {
            is ConfigException.UnresolvedSubstitution -> throw IllegalArgumentException("Config substitution error: ${e.message}.\n" +
                    "Look for \${some variable} entries in your config file and check if they are specified correctly")
            is ConfigException.Missing -> throw IllegalArgumentException("Config field missing: ${e.message}.\n" +
                    "Please consult configuration documentation. If you are attempting to run with an old config " +
                    "file then run with --config-is-old flag to coerce into new format.")
            else -> throw IllegalStateException("Error whilst parsing config.", e)
        }
    }
}

/** Renders the config for the log, leaving out every key that names a password, at any depth. */
fun Config.renderWithoutPasswords(): String = root().withoutPasswords().render(ConfigRenderOptions.defaults())

/**
 * A key is dropped together with its whole value when it contains password in any case, e.g.
 * keyStorePassword; objects nested inside lists are filtered as well.
 */
private fun ConfigValue.withoutPasswords(): ConfigValue = when (this) {
    is ConfigObject -> ConfigValueFactory.fromMap(filterKeys { !it.contains("password", ignoreCase = true) }.mapValues { it.value.withoutPasswords() })
    is ConfigList -> ConfigValueFactory.fromIterable(map { it.withoutPasswords() })
    else -> this
}
