/*
 * Describes the settings for issuing one certificate, with every property left open so subclasses
 * can override them and supply defaults.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import net.corda.core.internal.CertRole
import org.bouncycastle.asn1.x500.X500Name

open class CertificateConfig(
        open val signatureAlgorithm: String,
        open val isSelfSigned: Boolean = false,
        open val validDays: Int,
        open val role: CertRole?,
        open val keyUsages: List<KeyUsageEnum>,
        open val keyPurposes: List<KeyPurposeEnum>,
        open val issuesCertificates: Boolean,
        open val cpsUrl: String?,
        open val authorityAccessInfo: AuthorityAccessInfoConfig?,
        open val crlDistributionUrl: String?,
        open val crlIssuer: X500Name?) {
    init {
        // Construction fails with IllegalArgumentException unless role is null or listed in
        // ALLOWED_ROLES; a null role passes without any lookup.
        require((role == null) || (role in ALLOWED_ROLES)) { "The role attribute needs to be unspecified or one of the following values: $ALLOWED_ROLES" }
    }
}
