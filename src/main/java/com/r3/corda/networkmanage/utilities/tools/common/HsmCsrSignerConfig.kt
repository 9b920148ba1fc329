/*
 * Describes a CSR signing run backed by an HSM. The certificate store and CSR file go up to
 * CsrSignerConfig, while the HSM keystore and certificate settings stay only here.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import java.nio.file.Path

/**
 * The certificatesStore and csrFile overrides are handed unchanged to the CsrSignerConfig
 * constructor, so both the subclass and base class see the same values.
 */
data class HsmCsrSignerConfig(override val certificatesStore: CertificatesStoreConfig,
                               override val csrFile: Path,
                               /** The keyStore holding the keys to sign the CSR with */
                               val keyStore: HsmKeyStoreConfig,
                               val certificate: HsmCertificateConfig) : CsrSignerConfig(certificatesStore, csrFile)
