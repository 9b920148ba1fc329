/*
 * Describes certificate revocation list settings for keys held in a local key store and turns them
 * into a CRL. generate first converts these settings through toCrlConfig into the common-package
 * LocalCrlConfig bound to the signing key, then passes that with the local key store and
 * certificates store to generateCrl. Both methods accept only local configs, since their casts
 * throw ClassCastException for any other implementation.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig
import com.r3.corda.networkmanage.hsm.configuration.SigningKeyConfig
import com.r3.corda.networkmanage.utilities.tools.EMPTY_REVOCATIONS
import com.r3.corda.networkmanage.utilities.tools.common.CrlConfig
import com.r3.corda.networkmanage.utilities.tools.common.RevocationConfig
import com.r3.corda.networkmanage.utilities.tools.local.generateCrl
import net.corda.nodeapi.internal.crypto.X509KeyStore
import java.net.URL
import java.nio.file.Path

/**
 * Defaults give a CRL valid for 3650 days, issued directly, with no revocations.
 */
data class LocalCrlConfig(
        override val validDays: Int = 3650,
        override val crlDistributionUrl: URL,
        override val indirectIssuer: Boolean = false,
        override val filePath: Path,
        override val revocations: List<RevocationConfig> = EMPTY_REVOCATIONS) : DefaultCrlConfig(validDays, crlDistributionUrl, indirectIssuer, filePath, revocations) {

    override fun generate(signingKey: SigningKeyConfig, keyStore: KeyStoreConfig, certificatesStore: X509KeyStore) {
        generateCrl(keyStore as LocalKeyStoreConfig, toCrlConfig(signingKey as LocalSigningKeyConfig) as com.r3.corda.networkmanage.utilities.tools.common.LocalCrlConfig, certificatesStore)
    }

    override fun toCrlConfig(signingKey: SigningKeyConfig): CrlConfig {
        // Fully qualified because the common-package class has the same name as this one.
        return com.r3.corda.networkmanage.utilities.tools.common.LocalCrlConfig(signingKey as LocalSigningKeyConfig, validDays, crlDistributionUrl, indirectIssuer, filePath, revocations)
    }

}
