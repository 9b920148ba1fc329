/*
 * Pairs a source and a target certificate store configuration for copying certificates between
 * them.
 */
package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig

data class CertificateCopierConfig(
        val sourceCertificatesStore: CertificatesStoreConfig,
        val targetCertificatesStore: CertificatesStoreConfig
)
