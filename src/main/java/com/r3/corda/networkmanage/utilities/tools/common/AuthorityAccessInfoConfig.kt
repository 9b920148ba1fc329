/*
 * Holds the OCSP URL and an optional issuer certificate URL.
 */
package com.r3.corda.networkmanage.utilities.tools.common

data class AuthorityAccessInfoConfig(val ocspUrl: String, val issuerCertUrl: String?)
