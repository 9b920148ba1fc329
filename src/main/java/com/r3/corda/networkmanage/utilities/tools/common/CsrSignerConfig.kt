/*
 * Pairs a certificates store configuration with the path of the CSR file to sign.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.CertificatesStoreConfig
import java.nio.file.Path

open class CsrSignerConfig(
        open val certificatesStore: CertificatesStoreConfig,
        open val csrFile: Path)
