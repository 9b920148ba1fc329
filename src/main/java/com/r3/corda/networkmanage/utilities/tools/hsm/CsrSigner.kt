/*
 * Issues an X.509 CA certificate for the public key and subject of a PKCS#10 request, signs it
 * with a private key read from a key store, and saves it in a separate certificate store.
 * generateCertificate reads the signing alias from the config, getSigningKeyPairAndCertificate
 * picks the issuer key pair and certificate, and the config extension builds the certificate from
 * its validity, usages, purposes, role and URLs.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.common.HsmCertificateConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyPurposeEnum
import com.r3.corda.networkmanage.utilities.tools.common.KeyUsageEnum
import java.security.KeyPair
import java.security.KeyStore
import java.security.Provider
import java.security.PublicKey
import java.security.cert.X509Certificate
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.x509
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest

/**
 * Signs the CSR with the configured signing key and stores the resulting certificate under [certificateAlias].
 */
fun generateCertificate(provider: Provider, keyStore: KeyStore, certificateStore: X509KeyStore, certificateAlias: String, certificate: HsmCertificateConfig, csr: JcaPKCS10CertificationRequest): X509Certificate {
    // Retrieve Certificate Signing Key configuration.
    val signingKey = certificate.signingKey ?: throw IllegalArgumentException("The signing key configuration for the certificate is not set.")
    // Retrieve Certificate Signing Key from the key store.
    val (signingKeyPair, issuerCertificate) = getSigningKeyPairAndCertificate(signingKey.alias, keyStore, certificate.isSelfSigned, csr)

    val publicKey = csr.publicKey
    val subject = csr.subject
    // The CSR supplies only the public key and the subject; every other field of the certificate
    // comes from the config and the signer.
    val generatedCertificate = certificate.generateCertificate(provider, publicKey, subject, signingKeyPair, issuerCertificate)
    consoleLogger.info("Certificate generated: $generatedCertificate")
    // The new certificate is written through update, so it goes into certificateStore under
    // certificateAlias, not into the key store that holds the signing key.
    certificateStore.update { setCertificate(certificateAlias, generatedCertificate) }
    consoleLogger.info("Certificate stored under $certificateAlias in the certificate store.")
    return generatedCertificate
}

/**
 * The private key always comes from keyStore under signingKeyAlias; only the public half and the
 * issuer certificate depend on isSelfSigned.
 */
private fun getSigningKeyPairAndCertificate(signingKeyAlias: String, keyStore: KeyStore, isSelfSigned: Boolean, csr: JcaPKCS10CertificationRequest): Pair<KeyPair, X509Certificate?> {
    consoleLogger.info("Retrieving the signing key pair.")
    val privateKey = HsmX509Utilities.retrievePrivateKey(signingKeyAlias, keyStore, null)
    // When self-signed, the pair joins the CSR's own public key with the signing private key and
    // there is no issuer certificate, so the subject issues its own certificate. Otherwise the
    // certificate stored under the same alias supplies the public key and becomes the issuer.
    return if (isSelfSigned) {
        Pair(KeyPair(csr.publicKey, privateKey), null)
    } else {
        val certificate = requireNotNull(keyStore.getCertificate(signingKeyAlias).x509) { "When isSelfSigned == true, the certificate of the signing authority needs to be present in the certificate store." }
        Pair(KeyPair(certificate.publicKey, privateKey), certificate)
    }
}

private fun HsmCertificateConfig.generateCertificate(provider: Provider, publicKey: PublicKey, subject: X500Name, signingKeyPair: KeyPair, issuerCertificate: X509Certificate?): X509Certificate {
    // This is built only when authorityAccessInfo is configured; otherwise null is passed on.
    val authorityInformationAccess = authorityAccessInfo?.let { HsmX509Utilities.AuthorityInformationAccess(ocspUrl = it.ocspUrl, caIssuerUrl = it.issuerCertUrl) }
    val result = HsmX509Utilities.createCaCertificate(
            subject,
            issuerCertificate,
            signingKeyPair,
            signatureAlgorithm,
            publicKey,
            validDays,
            provider,
            issuesCertificates,
            keyUsages.parseKeyUsages(),
            keyPurposes.parseKeyPurposes(),
            role,
            authorityInformationAccess,
            cpsUrl,
            crlDistributionUrl,
            crlIssuer
    )
    consoleLogger.info("Certificate for $subject created.")
    return result
}

private fun List<KeyUsageEnum>.parseKeyUsages(): KeyUsage? = if (isEmpty()) {
    null
} else {
    // Each usage carries a bit flag, and the flags are ORed into one mask: for example, 0x80 and
    // 0x04 give 0x84. The empty case is handled above because reduce throws on an empty list.
    KeyUsage(map { it.value }.reduce { acc, bits -> acc or bits })
}

private fun List<KeyPurposeEnum>.parseKeyPurposes(): List<KeyPurposeId> = map { it.value }
