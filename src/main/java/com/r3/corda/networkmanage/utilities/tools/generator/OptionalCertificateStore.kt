/*
 * Holds a key store location and password that may each be absent, and loads the store on demand.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

data class OptionalCertificateStore(val file: Path?, val password: String?) {
    fun loadStore(defaultFile: Path? = null, defaultPassword: String? = null): X509KeyStore {
        // An explicit file or password wins over the given default; if both are null, an
        // IllegalArgumentException names the missing attribute.
        return X509KeyStore.fromFile(file ?: defaultFile ?: throw IllegalArgumentException("The `file` attribute of the certificates store needs to be specified."), password
                ?: defaultPassword ?: throw IllegalArgumentException("The `password` attribute of the certificates store needs to be specified."), true)
    }
}
