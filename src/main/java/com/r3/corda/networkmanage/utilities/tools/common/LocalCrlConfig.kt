/*
 * Bundles certificate revocation list settings with a local signing key configuration, forwarding
 * the shared fields to the CrlConfig constructor.
 */
package com.r3.corda.networkmanage.utilities.tools.common

import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig
import java.net.URL
import java.nio.file.Path

/**
 * Revocations default to an empty list; each entry's init already rejects any CRLReason outside
 * RevocationConfig's supported set.
 */
data class LocalCrlConfig(val signingKey: LocalSigningKeyConfig,
                          override val validDays: Int,
                          override val crlDistributionUrl: URL,
                          override val indirectIssuer: Boolean,
                          override val filePath: Path,
                          override val revocations: List<RevocationConfig> = emptyList()) : CrlConfig(validDays, crlDistributionUrl, indirectIssuer, filePath, revocations)
