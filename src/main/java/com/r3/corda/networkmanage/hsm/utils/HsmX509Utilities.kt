/*
 * Certificate, CSR and signing helpers that work with any JCA provider, mainly the HSM's. Keys
 * come from an HSM key store that getAndInitializeKeyStore opens and retrievePrivateKey reads.
 * createCaCertificate and createCertificateSigningRequest both sign through contentSigner, so the
 * signature is made by the provider passed in, with an algorithm that the caller chooses or that
 * signatureAlgorithmFor picks.
 */
package com.r3.corda.networkmanage.hsm.utils

import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.CertificatePolicies
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.PolicyInformation
import org.bouncycastle.asn1.x509.PolicyQualifierInfo
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * Holds no state; every function takes its provider and keys as arguments.
 */
object HsmX509Utilities {
    /** The key store type that the HSM provider serves. */
    private const val HSM_KEY_STORE_TYPE = "HSM"

    /** The extension that marks a precertificate, which no relying party may accept as a certificate. */
    private val PRECERTIFICATE_POISON = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.4.3")

    /**
     * The OCSP URL is always written; the CA-issuers URL is optional.
     */
    data class AuthorityInformationAccess(val ocspUrl: String, val caIssuerUrl: String?)

    /**
     * load(null, null) initialises the store without a stream; a KeyStore that has not been loaded
     * rejects getKey and the other lookups.
     */
    fun getAndInitializeKeyStore(provider: Provider): KeyStore = KeyStore.getInstance(HSM_KEY_STORE_TYPE, provider).apply { load(null, null) }

    /**
     * getKey returns null for an unknown alias, which requireNotNull turns into an
     * IllegalArgumentException; an entry that holds another kind of key fails the cast instead.
     */
    fun retrievePrivateKey(alias: String, keyStore: KeyStore, password: CharArray?): PrivateKey =
            requireNotNull(keyStore.getKey(alias, password) as PrivateKey?) { "No private key under the alias $alias" }

    /**
     * Creates a certificate for [publicKey] signed by [signingKeyPair]; the issuer is [issuerCertificate]'s
     * subject, or [subject] itself when there is none.
     */
    fun createCaCertificate(subject: X500Name,
                            issuerCertificate: X509Certificate?,
                            signingKeyPair: KeyPair,
                            signatureAlgorithm: String,
                            publicKey: PublicKey,
                            validDays: Int,
                            provider: Provider,
                            issuesCertificates: Boolean = true,
                            keyUsage: KeyUsage? = null,
                            keyPurposes: List<KeyPurposeId> = emptyList(),
                            role: CertRole? = null,
                            authorityInformationAccess: AuthorityInformationAccess? = null,
                            cpsUrl: String? = null,
                            crlDistributionUrl: String? = null,
                            crlIssuer: X500Name? = null,
                            isPrecertificate: Boolean = false): X509Certificate {
        // The principal's DER encoding is reused, so the issuer name matches the parent's subject
        // byte for byte; without a parent, the certificate names itself as issuer, as a root does.
        val issuer = issuerCertificate?.let { X500Name.getInstance(it.subjectX500Principal.encoded) } ?: subject
        val now = Instant.now()
        val extensionUtils = JcaX509ExtensionUtils()
        // The serial is 63 random bits, so it is never negative; validity starts now and, for
        // validDays 365, ends 365 days of 24 hours later. The authority key identifier comes from
        // the signing key, so a root signed by its own key gets the same value as its subject key
        // identifier.
        val builder = JcaX509v3CertificateBuilder(issuer, BigInteger(63, SecureRandom()), Date.from(now),
                Date.from(now + Duration.ofDays(validDays.toLong())), subject, publicKey)
                .addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey))
                .addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(signingKeyPair.public))
                .addExtension(Extension.basicConstraints, true, BasicConstraints(issuesCertificates))
        // Key usage, when given, is added as critical.
        keyUsage?.let { builder.addExtension(Extension.keyUsage, true, it) }
        if (keyPurposes.isNotEmpty()) builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(keyPurposes.toTypedArray()))
        // The role goes under CertRole's own OID and is not critical.
        role?.let { builder.addExtension(CertRole.OID, false, it.toASN1Primitive()) }
        // listOfNotNull drops the CA-issuers entry when caIssuerUrl is null, leaving the OCSP
        // entry alone.
        authorityInformationAccess?.let { access ->
            val descriptions = listOfNotNull(
                    AccessDescription(AccessDescription.id_ad_ocsp, GeneralName(GeneralName.uniformResourceIdentifier, access.ocspUrl)),
                    access.caIssuerUrl?.let { AccessDescription(AccessDescription.id_ad_caIssuers, GeneralName(GeneralName.uniformResourceIdentifier, it)) })
            builder.addExtension(Extension.authorityInfoAccess, false, DERSequence(descriptions.toTypedArray()))
        }
        cpsUrl?.let {
            builder.addExtension(Extension.certificatePolicies, false, CertificatePolicies(PolicyInformation(
                    org.bouncycastle.asn1.x509.X509ObjectIdentifiers.id_ce.branch("32.0"), DERSequence(PolicyQualifierInfo(it)))))
        }
        // The distribution point carries the CRL URL and, when crlIssuer is set, that name as the
        // CRL's issuer; with null the field is left out, and under RFC 5280 the CRL is then
        // expected from the certificate's own issuer.
        crlDistributionUrl?.let {
            val distributionPointName = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, it)))
            val issuerNames = crlIssuer?.let { name -> GeneralNames(GeneralName(name)) }
            builder.addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(DistributionPoint(distributionPointName, null, issuerNames))))
        }
        // The poison is critical with a NULL value, so a verifier that does not know the extension
        // must reject the certificate.
        if (isPrecertificate) builder.addExtension(PRECERTIFICATE_POISON, true, DERNull.INSTANCE)
        // signatureAlgorithm has to suit the signing key, since contentSigner builds a signer for
        // exactly that algorithm.
        return JcaX509CertificateConverter().getCertificate(builder.build(contentSigner(signatureAlgorithm, signingKeyPair.private, provider)))
    }

    /**
     * The request is signed by the subject's own private key, with SHA-256 picked by key type.
     */
    fun createCertificateSigningRequest(provider: Provider, subject: X500Principal, keyPair: KeyPair): PKCS10CertificationRequest =
            JcaPKCS10CertificationRequestBuilder(subject, keyPair.public)
                    .build(contentSigner(signatureAlgorithmFor(keyPair.private), keyPair.private, provider))

    /** SHA-256 with the algorithm of [key]. */
    fun signatureAlgorithmFor(key: PrivateKey): String = if (key.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA"

    /**
     * Setting the provider makes the signing run in the given provider, such as the HSM's, rather
     * than in whichever installed provider JCA would pick first.
     */
    fun contentSigner(signatureAlgorithm: String, privateKey: PrivateKey, provider: Provider): ContentSigner =
            JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(privateKey)
}
