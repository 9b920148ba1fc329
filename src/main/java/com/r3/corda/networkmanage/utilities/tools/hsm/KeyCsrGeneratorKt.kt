@file:JvmName("KeyCsrGeneratorKt")

package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.nio.file.Path
import java.security.KeyStore
import java.security.Provider
import java.security.cert.X509Certificate

data class KeyCsrGeneratorConfig(val keyStore: HsmKeyStoreConfig, val key: HsmKeyConfig, val subject: X500Name, val csrFile: Path)

fun generateKeyAndCsr(provider: Provider, keyConfig: HsmKeyConfig, keyStore: KeyStore, subject: X500Name): PKCS10CertificationRequest = TODO()

fun updateCertificate(certificate: X509Certificate, keyStore: KeyStore, key: HsmSigningKeyConfig): Unit = TODO()
