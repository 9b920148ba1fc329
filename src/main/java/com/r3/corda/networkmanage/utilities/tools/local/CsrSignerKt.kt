/*
 * Issues a certificate for a PKCS#10 request using a signing key held in a local key store. The
 * public generateCertificate first checks the signing-key settings and then fetches the private
 * key. Unless the certificate is self-signed, it also fetches the issuer certificate stored under
 * the same alias. The private overload turns the configured key usages and purposes into
 * certificate extensions and builds the certificate. The result is then logged, written to the
 * certificate store and returned. A missing alias, password or issuer certificate stops the
 * process with IllegalArgumentException before anything is stored.
 */
@file:JvmName("CsrSignerKt")

package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.common.KeyPurposeEnum
import com.r3.corda.networkmanage.utilities.tools.common.KeyUsageEnum
import com.r3.corda.networkmanage.utilities.tools.common.LocalCertificateConfig
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.x509
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import java.security.KeyPair
import java.security.KeyStore
import java.security.Provider
import java.security.PublicKey
import java.security.cert.X509Certificate

/**
 * Generates the certificate according to the provided parameters and stores it in the certificate store under the certificateAlias.
 */
fun generateCertificate(
        keyStore: LocalKeyStoreConfig,
        certificateStore: X509KeyStore,
        certificateAlias: String,
        certificateConfig: LocalCertificateConfig,
        csr: JcaPKCS10CertificationRequest): X509Certificate {
    // Gives a distinct message when the whole signing-key section is absent, before the per-field
    // checks below.
    if (certificateConfig.signingKey == null) {
        throw IllegalArgumentException("The signing key for the certificate needs to be defined.")
    }

    // Each missing field fails separately, so the message names exactly which setting is absent.
    val signingKeyAlias = certificateConfig.signingKey?.alias ?: throw IllegalArgumentException("Signing key needs to be specified.")
    val signingKeyPassword = certificateConfig.signingKey?.password ?: throw IllegalArgumentException("Signing key password needs to be specified.")

    // Get the signing key pair and certificate.
    val (signingKeyPair, issuerCertificate) = getSigningKeyPairAndCertificate(
            signingKeyAlias,
            signingKeyPassword,
            keyStore.load().internal,
            certificateConfig.isSelfSigned,
            csr)

    // The Bouncy Castle provider is looked up once and passed through to certificate creation.
    val provider = Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)

    // Subject name and public key both come from the request, so the issued certificate binds the
    // requester's key to the requester's name.
    val publicKey = csr.publicKey
    val subject = csr.subject


    // Create the certificate.
    val certificate = generateCertificate(certificateConfig, provider, publicKey, subject, signingKeyPair, issuerCertificate)

    consoleLogger.info("Certificate generated: $certificate")

    // The write happens inside update, so the change goes through the store's own save step.
    certificateStore.update { setCertificate(certificateAlias, certificate) }

    consoleLogger.info("Certificate stored under $certificateAlias in the certificate store.")

    // Returned for callers that need it; CsrSigner ignores the value.
    return certificate
}

/**
 * When self-signed, the key pair joins the request's public key with the stored private key, and
 * the issuer is null, so the subject acts as its own issuer. Otherwise the certificate under the
 * same alias supplies both the issuer public key and the issuer certificate.
 */
private fun getSigningKeyPairAndCertificate(signingKeyAlias: String, signingKeyPassword: String, keyStore: KeyStore, isSelfSigned: Boolean, csr: JcaPKCS10CertificationRequest): Pair<KeyPair, X509Certificate?> {
    consoleLogger.info("Retrieving the signing key pair.")
    val privateKey = HsmX509Utilities.retrievePrivateKey(signingKeyAlias, keyStore, signingKeyPassword.toCharArray())

    return if (isSelfSigned) {
        Pair(KeyPair(csr.publicKey, privateKey), null)
    } else {
        val certificate = keyStore.getCertificate(signingKeyAlias).x509
                ?: throw IllegalArgumentException("When isSelfSigned == true, the certificate of the signing authority needs to be present in the certificate store.")
        Pair(KeyPair(certificate.publicKey, privateKey), certificate)
    }
}

private fun generateCertificate(certificateConfig: LocalCertificateConfig, provider: Provider, publicKey: PublicKey, subject: X500Name, signingKeyPair: KeyPair, issuerCertificate: X509Certificate?): X509Certificate {
    val keyUsage = parseKeyUsages(certificateConfig.keyUsages)
    val keyPurposes = parseKeyPurposes(certificateConfig.keyPurposes)
    // Arguments are positional, so their order must match the utility's parameters; the
    // authority-access extension is built only when that setting is present, otherwise null is
    // passed.
    val certificate = HsmX509Utilities.createCaCertificate(
            subject,
            issuerCertificate,
            signingKeyPair,
            certificateConfig.signatureAlgorithm,
            publicKey,
            certificateConfig.validDays,
            provider,
            certificateConfig.issuesCertificates,
            keyUsage,
            keyPurposes,
            certificateConfig.role,
            certificateConfig.authorityAccessInfo?.let { HsmX509Utilities.AuthorityInformationAccess(it.ocspUrl, it.issuerCertUrl) },
            certificateConfig.cpsUrl,
            certificateConfig.crlDistributionUrl,
            certificateConfig.crlIssuer
    )

    consoleLogger.info("Certificate for $subject created.")
    return certificate
}

private fun parseKeyUsages(keyUsages: List<KeyUsageEnum>): KeyUsage? {
    // An empty list yields null because reduce on an empty list would throw. Otherwise the bit
    // flags are ORed together: for example, values 128 and 4 give a usage of 132.
    return if (keyUsages.isEmpty()) {
        null
    } else {
        KeyUsage(keyUsages.map { it.value }.reduce { acc, value -> acc or value })
    }
}

private fun parseKeyPurposes(keyPurposes: List<KeyPurposeEnum>): List<KeyPurposeId> {
    // Purposes keep their configured order, and an empty list stays an empty list rather than
    // becoming null.
    return keyPurposes.map { it.value }
}
