package com.r3.corda.networkmanage.utilities.tools.common

import java.security.cert.CRLReason

data class RevocationConfig(
        /** The serial number of the certificate for which the CRL is about. */
        val certificateSerialNumber: String,
        /** Timestamp in milliseconds of the time the certificate was revoked */
        val dateInMillis: Long,
        /** The reason why a certificate is revoked */
        val reason: CRLReason) {

    /**
     * Checks the reason when the object is built, so an unsupported one throws
     * IllegalArgumentException naming the allowed values.
     */
    init {
        require(reason in supportedCRLReason) {
            "Unsupported revocation reason '$reason', allowed values: $supportedCRLReason"
        }
    }

    companion object {
        /**
         * Reasons outside this set are rejected, for example CERTIFICATE_HOLD, REMOVE_FROM_CRL and
         * AA_COMPROMISE.
         */
        private val supportedCRLReason =
                setOf(CRLReason.UNSPECIFIED,
                        CRLReason.KEY_COMPROMISE,
                        CRLReason.CA_COMPROMISE,
                        CRLReason.AFFILIATION_CHANGED,
                        CRLReason.SUPERSEDED,
                        CRLReason.CESSATION_OF_OPERATION,
                        CRLReason.PRIVILEGE_WITHDRAWN)
    }
}
