/*
 * Default key usages and extended key purposes for generated certificates and keys, and an empty
 * revocation list.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.utilities.tools.common.KeyPurposeEnum
import com.r3.corda.networkmanage.utilities.tools.common.KeyUsageEnum
import com.r3.corda.networkmanage.utilities.tools.common.RevocationConfig

/** Key usages of a CA certificate: it signs certificates, CRLs and data. */
val DEFAULT_CERT_KEY_USAGES = listOf(KeyUsageEnum.DIGITAL_SIGNATURE, KeyUsageEnum.KEY_CERT_SIGN, KeyUsageEnum.CRL_SIGN)
/**
 * These let a certificate serve for TLS server and client authentication, and for any extended
 * purpose.
 */
val DEFAULT_CERT_KEY_PURPOSES = listOf(KeyPurposeEnum.SERVER_AUTH, KeyPurposeEnum.CLIENT_AUTH, KeyPurposeEnum.ANY_EXTENDED_KEY_USAGE)
/**
 * Keys share the certificates' defaults. These refer to the same list objects.
 */
val DEFAULT_KEY_USAGES = DEFAULT_CERT_KEY_USAGES
val DEFAULT_KEY_PURPOSES = DEFAULT_CERT_KEY_PURPOSES
val EMPTY_REVOCATIONS = emptyList<RevocationConfig>()
