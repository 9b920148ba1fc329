package com.r3.corda.networkmanage.utilities.tools.common

import java.net.URL
import java.nio.file.Path

/**
 * The private constructor means only subclasses nested inside this class can create instances.
 */
sealed class CrlConfig private constructor(
        val validDays: Int,
        val crlDistributionUrl: URL,
        val indirectIssuer: Boolean,
        val filePath: Path,
        val revocations: List<RevocationConfig>)
