/*
 * Certificate settings for the HSM variant, adding an optional HSM signing key and defaulting key
 * usages and purposes to DEFAULT_CERT_KEY_USAGES and DEFAULT_CERT_KEY_PURPOSES.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_CERT_KEY_PURPOSES
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_CERT_KEY_USAGES
import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.x500.X500Name

/**
 * Every parent property is overridden here and also forwarded to the CertificateConfig constructor
 * in the same order; as a data class, equals, hashCode and copy cover all twelve constructor
 * properties, signingKey included.
 */
data class HsmCertificateConfig(
        val signingKey: HsmSigningKeyConfig?,
        override val signatureAlgorithm: String,
        override val isSelfSigned: Boolean = false,
        override val validDays: Int,
        override val role: CertRole?,
        override val keyUsages: List<KeyUsageEnum> = DEFAULT_CERT_KEY_USAGES,
        override val keyPurposes: List<KeyPurposeEnum> = DEFAULT_CERT_KEY_PURPOSES,
        override val issuesCertificates: Boolean,
        override val cpsUrl: String?,
        override val authorityAccessInfo: AuthorityAccessInfoConfig?,
        override val crlDistributionUrl: String?,
        override val crlIssuer: X500Name?
) : CertificateConfig(signatureAlgorithm, isSelfSigned, validDays, role, keyUsages, keyPurposes, issuesCertificates, cpsUrl, authorityAccessInfo, crlDistributionUrl, crlIssuer)
