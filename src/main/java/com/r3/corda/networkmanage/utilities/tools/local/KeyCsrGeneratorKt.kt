@file:JvmName("KeyCsrGeneratorKt")

package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.common.LocalKeyConfig
import net.corda.core.crypto.Crypto
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import javax.security.auth.x500.X500Principal

fun generateKeyAndCsr(keyConfig: LocalKeyConfig, keyStore: LocalKeyStoreConfig, subject: X500Name): PKCS10CertificationRequest {
    val signatureScheme = Crypto.findSignatureScheme(keyConfig.algorithm)
    val keyPair = Crypto.generateKeyPair(signatureScheme)
    val provider = Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)
    // Throws before the key store is opened, so a missing password leaves the store unchanged.
    val keyPassword = requireNotNull(keyConfig.password) { "Private key password needs to be specified." }
    keyStore.load(true).update {
        // The key entry needs a certificate chain, so a one-element chain with a self-signed
        // placeholder certificate for the new key pair is stored.
        setPrivateKey(
                keyConfig.alias,
                keyPair.private,
                listOf(HsmX509Utilities.createCaCertificate(X500Name("CN=Dummy"), null, keyPair, signatureScheme.signatureName, keyPair.public, 7300, provider, isPrecertificate = false)),
                keyPassword
        )
    }
    consoleLogger.info("New key pair named ${keyConfig.alias} has been generated and stored in the local key store ${keyStore.file}.")
    // The CSR is signed with the same new key pair stored above.
    return HsmX509Utilities.createCertificateSigningRequest(provider, X500Principal(subject.toString()), keyPair)

}
