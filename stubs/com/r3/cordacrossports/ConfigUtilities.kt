// Stand-in for the cross-ported config library: maps a HOCON Config onto a Kotlin class's primary
// constructor (defaults, nullables, nested classes, lists, maps, enums and a class's own parser).
package com.r3.cordacrossports

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigUtil
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import net.corda.core.identity.CordaX500Name
import org.bouncycastle.asn1.x500.X500Name
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties
import java.util.UUID
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure

/** Builds a [T] from a config; the parsing class names it with [CustomConfigParser]. */
interface ConfigParser<T> {
    fun parse(config: Config): T
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomConfigParser(val parser: KClass<out ConfigParser<*>>)

enum class UnknownConfigKeysPolicy {
    FAIL, IGNORE;

    fun handle(unknownKeys: Set<String>, logger: Logger) {
        if (unknownKeys.isEmpty()) return
        val message = "Unknown configuration keys: ${unknownKeys.sorted()}"
        when (this) {
            FAIL -> throw ConfigException.BadPath(unknownKeys.first(), message)
            IGNORE -> logger.debug(message)
        }
    }
}

private val log = LoggerFactory.getLogger("com.r3.cordacrossports.ConfigUtilities")

object ConfigUtilities {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> parseAs(config: Config, clazz: KClass<T>, onUnknownKeys: (Set<String>, Logger) -> Unit): T {
        clazz.findAnnotation<CustomConfigParser>()?.let {
            return (it.parser.java.getDeclaredConstructor().newInstance() as ConfigParser<T>).parse(config)
        }
        val constructor = requireNotNull(clazz.primaryConstructor) { "${clazz.qualifiedName} has no primary constructor" }
        onUnknownKeys(config.root().keys - constructor.parameters.mapNotNull { it.name }.toSet(), log)
        val arguments = mutableMapOf<KParameter, Any?>()
        for (parameter in constructor.parameters) {
            val name = parameter.name!!
            val path = ConfigUtil.joinPath(name)
            when {
                config.hasPath(path) -> arguments[parameter] = convert(config.getValue(path), parameter.type, name, onUnknownKeys)
                parameter.isOptional -> Unit
                parameter.type.isMarkedNullable -> arguments[parameter] = null
                else -> throw ConfigException.Missing(config.origin(), name)
            }
        }
        return try {
            constructor.callBy(arguments)
        } catch (e: InvocationTargetException) {
            // A constructor's own check (an init block) fails with its own exception.
            throw e.targetException
        }
    }

    private fun convert(value: ConfigValue, type: KType, path: String, onUnknownKeys: (Set<String>, Logger) -> Unit): Any? {
        if (value.valueType() == ConfigValueType.NULL) return null
        val clazz = type.jvmErasure
        val raw = value.unwrapped()
        return when {
            clazz == String::class -> raw.toString()
            clazz == Int::class -> (value.atKey("v").getInt("v"))
            clazz == Long::class -> (value.atKey("v").getLong("v"))
            clazz == Double::class -> (value.atKey("v").getDouble("v"))
            clazz == Boolean::class -> (value.atKey("v").getBoolean("v"))
            clazz == Path::class -> Paths.get(raw.toString())
            clazz == URL::class -> URL(raw.toString())
            clazz == URI::class -> URI(raw.toString())
            clazz == UUID::class -> UUID.fromString(raw.toString())
            clazz == X500Name::class -> X500Name(raw.toString())
            clazz == CordaX500Name::class -> CordaX500Name.parse(raw.toString())
            clazz == Config::class -> value.atKey("v").getConfig("v")
            clazz == Properties::class -> Properties().apply {
                value.atKey("v").getConfig("v").entrySet().forEach { (key, entry) -> setProperty(ConfigUtil.splitPath(key).joinToString("."), entry.unwrapped().toString()) }
            }
            clazz.java.isEnum -> clazz.java.enumConstants.first { (it as Enum<*>).name == raw.toString() }
            clazz == List::class || clazz == Set::class -> {
                val elementType = type.arguments.single().type!!
                val list = value.atKey("v").getList("v").mapIndexed { index, element -> convert(element, elementType, "$path[$index]", onUnknownKeys) }
                if (clazz == Set::class) list.toSet() else list
            }
            clazz == Map::class -> {
                val valueType = type.arguments[1].type!!
                val objectValue = value.atKey("v").getObject("v")
                objectValue.keys.associateWith { key -> convert(objectValue[key]!!, valueType, "$path.$key", onUnknownKeys) }
            }
            value.valueType() == ConfigValueType.OBJECT -> parseAs(value.atKey("v").getConfig("v"), clazz, onUnknownKeys)
            else -> throw ConfigException.WrongType(value.origin(), path, clazz.simpleName, value.valueType().name)
        }
    }
}

fun <T : Any> Config.parseAs(clazz: KClass<T>, onUnknownKeys: (Set<String>, Logger) -> Unit): T =
        ConfigUtilities.parseAs(this, clazz, onUnknownKeys)

inline fun <reified T : Any> Config.parseAs(noinline onUnknownKeys: (Set<String>, Logger) -> Unit): T = parseAs(T::class, onUnknownKeys)
