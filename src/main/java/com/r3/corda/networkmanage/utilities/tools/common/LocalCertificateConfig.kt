/*
 * Carries certificate settings together with an optional LocalSigningKeyConfig, passing every
 * shared field straight up to CertificateConfig. When key usages and purposes are omitted they
 * fall back to the tool-wide DEFAULT_CERT_KEY_USAGES and DEFAULT_CERT_KEY_PURPOSES lists.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_CERT_KEY_PURPOSES
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_CERT_KEY_USAGES
import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.x500.X500Name

/**
 * Only isSelfSigned, keyUsages and keyPurposes have defaults, with isSelfSigned set to false.
 * validDays, issuesCertificates and the nullable role, URL, access-info and issuer fields have no
 * defaults and must be given explicitly, even when null.
 */
data class LocalCertificateConfig(
        val signingKey: LocalSigningKeyConfig?,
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
) : CertificateConfig(
        signatureAlgorithm,
        isSelfSigned,
        validDays,
        role,
        keyUsages,
        keyPurposes,
        issuesCertificates,
        cpsUrl,
        authorityAccessInfo,
        crlDistributionUrl,
        crlIssuer)
