package com.r3.corda.networkmanage.utilities.tools.common

import java.net.URL
import java.nio.file.Path

/**
 * The CRL settings that the local and HSM variants share.
 */
sealed class CrlConfig(
        open val validDays: Int,
        open val crlDistributionUrl: URL,
        open val indirectIssuer: Boolean,
        open val filePath: Path,
        open val revocations: List<RevocationConfig>)
