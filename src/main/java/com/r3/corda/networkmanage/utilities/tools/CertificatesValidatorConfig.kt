/*
 * Holds the two certificate store settings that the validator reads.
 */
package com.r3.corda.networkmanage.utilities.tools

data class CertificatesValidatorConfig(

        val certificatesStore: StoreConfig,

        val networkRootTrustStore: StoreConfig


)
