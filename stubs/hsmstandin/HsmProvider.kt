// Stand-in for an HSM device and its JCA provider: a plain provider whose key store, EC key pair generator and
// ECDSA signatures keep their state on disk, one folder per device address (port@host) under a root folder named
// by the system property hsm.standin.root, else the environment variable HSM_STANDIN_ROOT, else ./hsm-standin.
// The device folder holds users.properties (username=password) and one key store file per key group.
// What only a device uses (specifier, storeExternal, export, generation mechanism) is taken and ignored.
package hsmstandin

import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.Properties

/** A device failure, told by its [errorCode]. */
class HsmException(val errorCode: Int, message: String) : Exception(message) {
    companion object {
        /** No device answers at the address: its folder or its users file is missing. */
        const val DEVICE_UNREACHABLE = 0x01
        /** The user is unknown or the password is wrong. */
        const val AUTHENTICATION_FAILED = 0x02
        /** A key was used before any user logged in. */
        const val NOT_LOGGED_IN = 0x03
        /** No key under the alias in the key group. */
        const val KEY_NOT_FOUND = 0x04
        /** The device does not know the curve. */
        const val UNKNOWN_CURVE = 0x05
    }
}

/** EC key generation parameters in the device's terms; the curve name is the device's (for example NIST-P256). */
class HsmKeyGenParameterSpec(curve: String, val export: Int, val genMechanism: Int) : ECGenParameterSpec(curve)

class HsmProvider(val device: String, val group: String, val specifier: Int, val storeExternal: Boolean) : Provider("HsmStandIn", "1.0", "HSM stand-in") {
    companion object {
        const val USERS_FILE = "users.properties"
        private val NIST_CURVES = mapOf("NIST-P256" to "secp256r1", "NIST-P384" to "secp384r1", "NIST-P521" to "secp521r1")
        private val bouncyCastle = BouncyCastleProvider()

        val root: Path get() = Paths.get(System.getProperty("hsm.standin.root") ?: System.getenv("HSM_STANDIN_ROOT") ?: "hsm-standin")
    }

    private val deviceFolder: Path = root.resolve(device)
    private val keysFile: Path = deviceFolder.resolve("key-group-$group.p12")
    private val loggedIn = mutableSetOf<String>()

    init {
        require(group.matches(Regex("[A-Za-z0-9_.-]+"))) { "Key group `$group` is not a valid group name." }
        service("KeyStore", "HSM") { HsmKeyStore() }
        service("KeyPairGenerator", "EC") { EcKeyPairGenerator() }
        listOf("SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA").forEach { service("Signature", it) { DelegatingSignature(it) } }
    }

    fun login(username: String, password: String) {
        val usersFile = deviceFolder.resolve(USERS_FILE)
        if (!Files.isReadable(usersFile)) throw HsmException(HsmException.DEVICE_UNREACHABLE, "No HSM device at $device ($usersFile not found)")
        val users = Properties().apply { Files.newBufferedReader(usersFile).use { load(it) } }
        if (users.getProperty(username) != password) throw HsmException(HsmException.AUTHENTICATION_FAILED, "Login of user $username at $device failed")
        loggedIn += username
    }

    fun logoff() = loggedIn.clear()

    private fun checkLoggedIn() {
        if (loggedIn.isEmpty()) throw HsmException(HsmException.NOT_LOGGED_IN, "No user is logged in to $device")
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
            putService(object : Service(this, type, algorithm, "hsmstandin.$type.$algorithm", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            })

    /** The keys of this provider's group, kept in a PKCS#12 file of the device folder. */
    private inner class HsmKeyStore : KeyStoreSpi() {
        private val password = "hsm-stand-in".toCharArray()
        private val store = KeyStore.getInstance("PKCS12")

        private fun save() = Files.newOutputStream(keysFile).use { store.store(it, password) }

        private fun <T> existing(alias: String, read: () -> T?): T = read()
                ?: throw HsmException(HsmException.KEY_NOT_FOUND, "No key `$alias` in group $group at $device")

        override fun engineLoad(stream: InputStream?, storePassword: CharArray?) {
            checkLoggedIn()
            if (Files.exists(keysFile)) Files.newInputStream(keysFile).use { store.load(it, password) } else store.load(null, null)
        }

        override fun engineGetKey(alias: String, keyPassword: CharArray?): Key = checkLoggedIn().let { existing(alias) { store.getKey(alias, password) } }
        override fun engineGetCertificate(alias: String): Certificate = checkLoggedIn().let { existing(alias) { store.getCertificate(alias) } }
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = checkLoggedIn().let { existing(alias) { store.getCertificateChain(alias) } }

        override fun engineSetKeyEntry(alias: String, key: Key, keyPassword: CharArray?, chain: Array<out Certificate>?) {
            checkLoggedIn()
            store.setKeyEntry(alias, key, password, chain)
            save()
        }

        override fun engineDeleteEntry(alias: String) {
            checkLoggedIn()
            store.deleteEntry(alias)
            save()
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Keys are not imported into the HSM")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("The HSM keeps certificates with keys only")
        override fun engineStore(stream: OutputStream?, storePassword: CharArray?) = Unit
        override fun engineAliases(): Enumeration<String> = store.aliases()
        override fun engineContainsAlias(alias: String) = store.containsAlias(alias)
        override fun engineSize() = store.size()
        override fun engineIsKeyEntry(alias: String) = store.isKeyEntry(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = store.getCertificateAlias(cert)
        override fun engineGetCreationDate(alias: String): Date? = store.getCreationDate(alias)
    }

    private inner class EcKeyPairGenerator : KeyPairGeneratorSpi() {
        private var curve = "NIST-P256"

        override fun initialize(keysize: Int, random: SecureRandom?) {
            curve = "NIST-P$keysize"
        }

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            curve = (params as ECGenParameterSpec).name
        }

        override fun generateKeyPair(): KeyPair {
            checkLoggedIn()
            val generator = KeyPairGenerator.getInstance("EC", bouncyCastle)
            try {
                generator.initialize(ECGenParameterSpec(NIST_CURVES[curve] ?: curve))
            } catch (e: Exception) {
                throw HsmException(HsmException.UNKNOWN_CURVE, "Unknown curve $curve")
            }
            return generator.generateKeyPair()
        }
    }

    /** Checks the login and leaves the maths to BouncyCastle. */
    private inner class DelegatingSignature(algorithm: String) : SignatureSpi() {
        private val signature = Signature.getInstance(algorithm, bouncyCastle)

        override fun engineInitSign(privateKey: PrivateKey) = checkLoggedIn().also { signature.initSign(privateKey) }
        override fun engineInitVerify(publicKey: PublicKey) = signature.initVerify(publicKey)
        override fun engineUpdate(b: Byte) = signature.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = signature.update(b, off, len)
        override fun engineSign(): ByteArray = checkLoggedIn().let { signature.sign() }
        override fun engineVerify(sigBytes: ByteArray) = signature.verify(sigBytes)
        @Deprecated("Deprecated in Java")
        override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("Deprecated in Java")
        override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }
}
