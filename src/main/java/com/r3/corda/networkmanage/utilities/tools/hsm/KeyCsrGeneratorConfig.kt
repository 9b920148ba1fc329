/*
 * Settings of the HSM key and CSR generator: the HSM key store, the key, the CSR subject and the
 * CSR file.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import org.bouncycastle.asn1.x500.X500Name
import java.nio.file.Path

data class KeyCsrGeneratorConfig(val keyStore: HsmKeyStoreConfig, val key: HsmKeyConfig, val subject: X500Name, val csrFile: Path)
