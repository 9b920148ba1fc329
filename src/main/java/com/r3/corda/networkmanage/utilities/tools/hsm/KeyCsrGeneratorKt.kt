@file:JvmName("KeyCsrGeneratorKt")

package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import hsmstandin.HsmKeyGenParameterSpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

data class KeyCsrGeneratorConfig(val keyStore: HsmKeyStoreConfig, val key: HsmKeyConfig, val subject: X500Name, val csrFile: Path)

/**
 * Generates an EC key pair on the HSM's curve [HsmKeyConfig.curve], stores it in [keyStore] under the key's alias
 * with a self-signed certificate for [subject], and returns a CSR for [subject] signed by the new key.
 */
fun generateKeyAndCsr(provider: Provider, keyConfig: HsmKeyConfig, keyStore: KeyStore, subject: X500Name): PKCS10CertificationRequest {
    val keyPair = KeyPairGenerator.getInstance("EC", provider).run {
        initialize(HsmKeyGenParameterSpec(keyConfig.curve, keyConfig.export, keyConfig.genMechanism))
        generateKeyPair()
    }
    // A key entry needs a certificate, so the key is stored with a self-signed one until its signed one replaces it.
    val certificate = HsmX509Utilities.createCaCertificate(subject, null, keyPair, HsmX509Utilities.signatureAlgorithmFor(keyPair.private), keyPair.public, 7300, provider)
    keyStore.setKeyEntry(keyConfig.alias, keyPair.private, null, arrayOf(certificate))
    consoleLogger.info("New key pair `${keyConfig.alias}` has been generated in the HSM key group ${keyConfig.group}.")
    return HsmX509Utilities.createCertificateSigningRequest(provider, X500Principal(subject.encoded), keyPair)
}

/**
 * Replaces the certificate of the key [key] in the HSM [keyStore] with [certificate].
 */
fun updateCertificate(certificate: X509Certificate, keyStore: KeyStore, key: HsmSigningKeyConfig) {
    val privateKey = keyStore.getKey(key.alias, null) as PrivateKey
    keyStore.setKeyEntry(key.alias, privateKey, null, arrayOf(certificate))
    consoleLogger.info("The certificate of the key `${key.alias}` has been updated in the HSM.")
}
