package com.r3.corda.networkmanage.utilities.tools

import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.nio.file.Path

/**
 * @property file Path to keystore
 * @property password Keystore password
 */
data class StoreConfig(val file: Path, val password: String) {
    /**
     * createNew is passed straight to X509KeyStore.fromFile; by default an existing store is
     * loaded.
     */
    fun loadCertificatesStore(createNew: Boolean = false): X509KeyStore {
        return X509KeyStore.fromFile(file, password, createNew)
    }
}
