/*
 * Holds the settings for issuing a certificate revocation list signed with an HSM key. Only the
 * signing key lives here; validity, distribution URL, issuer flag, output path and revocations are
 * shared with CrlConfig.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import java.net.URL
import java.nio.file.Path

/**
 * Each shared field is overridden and also passed to the CrlConfig constructor, and revocations
 * defaults to an empty list when omitted.
 */
data class HsmCrlConfig(val signingKey: HsmSigningKeyConfig,  override val validDays: Int,
                        override val crlDistributionUrl: URL,
                        override val indirectIssuer: Boolean,
                        override val filePath: Path,
                        override val revocations: List<RevocationConfig> = listOf()) : CrlConfig(validDays, crlDistributionUrl, indirectIssuer, filePath, revocations)
