package com.r3.corda.networkmanage.hsm.configuration

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

/** Base of the configs whose concrete type a custom parser picks from the provider named in the config. */
abstract class ProviderSpecificConfig

/** Where keys are kept: a local key store file or an HSM. */
sealed class KeyStoreConfig

data class LocalKeyStoreConfig(val file: Path, val password: String?) : KeyStoreConfig() {
    fun load(createNew: Boolean = false): X509KeyStore =
            X509KeyStore.fromFile(file, requireNotNull(password) { "Key store password needs to be specified." }, createNew)
}

/** A user who logs in to the HSM. */
data class HsmUserConfig(val username: String, val password: String)

data class HsmKeyStoreConfig(val host: String, val port: Int, val users: List<HsmUserConfig>) : KeyStoreConfig() {
    /** The device address in the form port@host. */
    val device: String get() = "$port@$host"
}

/** A key that signs: its alias, and where it is kept. */
sealed class SigningKeyConfig {
    abstract val alias: String
}

data class LocalSigningKeyConfig(override val alias: String, val password: String?) : SigningKeyConfig()

data class HsmSigningKeyConfig(val group: String?, override val alias: String, val specifier: Int? = 1) : SigningKeyConfig()

/** A certificates store file and the alias the tool reads or writes in it. */
data class CertificatesStoreConfig(val file: Path, val password: String, val certificateAlias: String) {
    fun loadCertificatesStore(createNew: Boolean = false): X509KeyStore = X509KeyStore.fromFile(file, password, createNew)
}
