// Stand-in for the messaging library's socket settings: the TLS key and trust stores, and whether a
// client keeps retrying until its server is up.
package com.r3.ezm.core.sockets

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Key and trust stores (PKCS12 or JKS) of one end of a TLS connection; both ends authenticate. */
data class SslConfig(val keyStore: Path, val keyStorePassword: String, val trustStore: Path, val trustStorePassword: String) {
    fun createSslContext(): SSLContext {
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance(keyStore.toFile(), keyStorePassword.toCharArray()), keyStorePassword.toCharArray())
        }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance(trustStore.toFile(), trustStorePassword.toCharArray()))
        }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }
}

data class SocketConfig(val ssl: SslConfig? = null, val reconnect: Boolean = false)

/**
 * The stand-in's wire format, shared by its client and the stand-in services: a frame is a request
 * id, a field count and the fields as modified UTF-8; a reply carries its request's id.
 */
object Frames {
    fun write(output: DataOutputStream, id: Long, fields: List<String>) = synchronized(output) {
        output.writeLong(id)
        output.writeInt(fields.size)
        fields.forEach(output::writeUTF)
        output.flush()
    }

    fun read(input: DataInputStream): Pair<Long, List<String>> {
        val id = input.readLong()
        return id to List(input.readInt()) { input.readUTF() }
    }
}
