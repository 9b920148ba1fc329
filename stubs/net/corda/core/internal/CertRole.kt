// Stand-in for the certificate role of the network's PKI: written into a certificate as an
// extension holding the role's number, and read back from it.
package net.corda.core.internal

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DEROctetString
import java.security.cert.X509Certificate

enum class CertRole {
    DOORMAN_CA, NETWORK_MAP;

    fun toASN1Primitive(): ASN1Primitive = ASN1Integer((ordinal + 1).toLong())

    companion object {
        /** The extension that carries the role; an arbitrary identifier of this stand-in. */
        val OID = ASN1ObjectIdentifier("2.25.305813742129601427396186340815247196161")

        fun extract(certificate: X509Certificate): CertRole? {
            val extension = certificate.getExtensionValue(OID.id) ?: return null
            val number = ASN1Integer.getInstance(DEROctetString.getInstance(extension).octets).intValueExact()
            return values().getOrNull(number - 1)
        }
    }
}
