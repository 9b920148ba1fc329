/*
 * Maps the names used in configs to BouncyCastle's X.509 constants. Configs use the enum
 * constant's name, and code uses value.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage

/** The X.509 key usages, named as in configs, with their bits. */
enum class KeyUsageEnum(val value: Int) {
    /**
     * Each value is a single bit of BouncyCastle's KeyUsage, so a set of usages is combined by
     * or-ing the values.
     */
    DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
    NON_REPUDIATION(KeyUsage.nonRepudiation),
    KEY_ENCIPHERMENT(KeyUsage.keyEncipherment),
    DATA_ENCIPHERMENT(KeyUsage.dataEncipherment),
    KEY_AGREEMENT(KeyUsage.keyAgreement),
    KEY_CERT_SIGN(KeyUsage.keyCertSign),
    CRL_SIGN(KeyUsage.cRLSign),
    ENCIPHER_ONLY(KeyUsage.encipherOnly),
    DECIPHER_ONLY(KeyUsage.decipherOnly)
}

/** The extended key usages, named as in configs. */
enum class KeyPurposeEnum(val value: KeyPurposeId) {
    /**
     * Each value is the object identifier that a certificate's extended key usage extension
     * carries.
     */
    ANY_EXTENDED_KEY_USAGE(KeyPurposeId.anyExtendedKeyUsage),
    SERVER_AUTH(KeyPurposeId.id_kp_serverAuth),
    CLIENT_AUTH(KeyPurposeId.id_kp_clientAuth),
    CODE_SIGNING(KeyPurposeId.id_kp_codeSigning),
    EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection),
    TIME_STAMPING(KeyPurposeId.id_kp_timeStamping),
    OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning)
}
