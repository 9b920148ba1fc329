/*
 * Settings for the key and CSR generator: which key store to update, which key to create, the CSR
 * subject and where to write the CSR.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.utilities.tools.common.LocalKeyConfig
import org.bouncycastle.asn1.x500.X500Name
import java.nio.file.Path

data class KeyCsrGeneratorConfig(
        val keyStore: LocalKeyStoreConfig,
        val key: LocalKeyConfig,
        val subject: X500Name,
        val csrFile: Path
)
