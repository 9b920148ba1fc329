// Stand-in for the node API's X.509 key store wrapper: a JKS file whose entries are X.509 certificates.
package net.corda.nodeapi.internal.crypto

import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate

class X509KeyStore private constructor(val internal: KeyStore, private val storePassword: String, private val path: Path) {
    companion object {
        /** Loads the store at [path]; with [createNew] a missing file gives an empty store, written on the first update. */
        fun fromFile(path: Path, password: String, createNew: Boolean = false): X509KeyStore {
            val keyStore = KeyStore.getInstance("JKS")
            if (Files.exists(path)) {
                Files.newInputStream(path).use { keyStore.load(it, password.toCharArray()) }
            } else {
                require(createNew) { "Key store $path does not exist." }
                keyStore.load(null, null)
            }
            return X509KeyStore(keyStore, password, path)
        }
    }

    fun aliases(): Iterator<String> = internal.aliases().asIterator()

    fun getCertificate(alias: String): X509Certificate = internal.getX509Certificate(alias)

    fun getCertificateChain(alias: String): List<X509Certificate> =
            requireNotNull(internal.getCertificateChain(alias)) { "No certificate chain under the alias $alias" }.map { it as X509Certificate }

    fun getPrivateKey(alias: String, keyPassword: String): PrivateKey =
            requireNotNull(internal.getKey(alias, keyPassword.toCharArray()) as PrivateKey?) { "No private key under the alias $alias" }

    fun setPrivateKey(alias: String, key: PrivateKey, certificates: List<X509Certificate>, keyPassword: String) =
            internal.setKeyEntry(alias, key, keyPassword.toCharArray(), certificates.toTypedArray())

    fun setCertificate(alias: String, certificate: X509Certificate) = internal.setCertificateEntry(alias, certificate)

    /** Runs [action] on this store and then writes it back to its file. */
    fun update(action: X509KeyStore.() -> Unit) {
        action()
        path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        Files.newOutputStream(path).use { internal.store(it, storePassword.toCharArray()) }
    }
}

fun KeyStore.getX509Certificate(alias: String): X509Certificate =
        requireNotNull(getCertificate(alias) as X509Certificate?) { "No certificate under the alias $alias" }

val Certificate?.x509: X509Certificate? get() = this as? X509Certificate

object X509Utilities {
    const val CORDA_ROOT_CA = "cordarootca"
}
