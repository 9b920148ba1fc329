/*
 * Builds the two kinds of signed artefact the tools need from certificates: a CRL signed through
 * an AuthenticatedSigner, and the issuer chain of a certificate held in a local store. The CRL
 * code reads only the signer's certificate, key and provider, so it runs the same way for an HSM
 * key and for a local one.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.corda.networkmanage.hsm.configuration.AuthenticatedSigner
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.IssuingDistributionPoint
import org.bouncycastle.asn1.x509.CRLNumber
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder
import java.math.BigInteger
import java.net.URL
import java.security.cert.CRLReason
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date

/** One revoked certificate of a CRL. */
data class Revocation(val serialNumber: BigInteger, val date: Date, val reason: CRLReason)

/** The entry of a CRL that revokes nothing: a CRL always lists at least one entry. */
val DUMMY_CERTIFICATE_REVOCATION = Revocation(BigInteger.ONE, Date(0), CRLReason.UNSPECIFIED)

/** A CRL signed by [issuer], valid for [validDuration] from now, pointing at [crlDistributionPoint]. */
fun createSignedCrl(issuer: AuthenticatedSigner,
                    crlDistributionPoint: URL,
                    validDuration: Duration,
                    revocations: List<Revocation>,
                    indirectCrl: Boolean): X509CRL {
    /**
     * One instant serves as thisUpdate, as the start of nextUpdate and as the CRL number, so all
     * three agree; with a validDuration of 7 days, nextUpdate falls exactly 7 days after
     * thisUpdate.
     */
    val now = Instant.now()
    val builder = JcaX509v2CRLBuilder(issuer.certificate.subjectX500Principal, Date.from(now))
            .setNextUpdate(Date.from(now + validDuration))
    /**
     * The enum's ordinal is written as each entry's reason code, so UNSPECIFIED becomes 0.
     */
    revocations.forEach { builder.addCRLEntry(it.serialNumber, it.date, it.reason.ordinal) }
    val distributionPoint = DistributionPointName(GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, crlDistributionPoint.toString())))
    /**
     * Marked critical; the two false flags before null leave the CRL open to both end-entity and
     * CA certificates, and null sets no subset of reasons.
     */
    builder.addExtension(Extension.issuingDistributionPoint, true, IssuingDistributionPoint(distributionPoint, false, false, null, indirectCrl, false))
    builder.addExtension(Extension.authorityKeyIdentifier, false, JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.certificate))
    /**
     * The number grows with the clock: a CRL built one second after another gets a number 1000
     * higher.
     */
    builder.addExtension(Extension.cRLNumber, false, CRLNumber(BigInteger.valueOf(now.toEpochMilli())))
    /**
     * Signing goes through the issuer's own provider, so a key held by the HSM provider is used
     * through that provider.
     */
    val signer = HsmX509Utilities.contentSigner(HsmX509Utilities.signatureAlgorithmFor(issuer.privateKey), issuer.privateKey, issuer.provider)
    return JcaX509CRLConverter().getCRL(builder.build(signer))
}

/** The chain from the certificate under [alias] up to its self-signed root, each issuer found in [certificatesStore] by subject. */
fun buildCertChainForLocal(alias: String, certificatesStore: X509KeyStore): List<X509Certificate> {
    // Every certificate in the store is indexed by subject; when two share a subject, the later
    // alias wins.
    val bySubject = certificatesStore.aliases().asSequence().map { certificatesStore.getCertificate(it) }.associateBy { it.subjectX500Principal }
    val chain = mutableListOf(certificatesStore.getCertificate(alias))
    // A certificate whose issuer equals its subject is taken as the root and ends the walk.
    while (chain.last().issuerX500Principal != chain.last().subjectX500Principal) {
        // An issuer absent from the store stops the walk with an IllegalArgumentException naming
        // that issuer.
        chain += requireNotNull(bySubject[chain.last().issuerX500Principal]) { "The issuer ${chain.last().issuerX500Principal} of the certificate chain under $alias is not in the certificates store." }
    }
    return chain
}
