@file:JvmName("CrlGeneratorKt")

package com.r3.corda.networkmanage.utilities.tools.local

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.getSigner
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.corda.networkmanage.common.utils.DUMMY_CERTIFICATE_REVOCATION
import com.r3.corda.networkmanage.utilities.tools.common.LocalCrlConfig
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.apache.commons.io.FileUtils
import java.math.BigInteger
import java.time.Duration
import java.util.Date

fun generateCrl(keyStore: LocalKeyStoreConfig,
                crl: LocalCrlConfig,
                certificatesStore: X509KeyStore) {
    val signingKey = crl.signingKey
    // A null signing key password fails here with IllegalArgumentException, before the signer is
    // built.
    val signer = LocalSignerConfig(keyStore, signingKey.alias, requireNotNull(signingKey.password) { "Signing key password needs to be specified." }, crlDistributionUrl = crl.crlDistributionUrl).getSigner(certificatesStore)
    signer.authenticate { authenticatedSigner ->
        val certificateRevocations = if (crl.revocations.isEmpty()) {
            consoleLogger.info("Generating an empty CRL...")
            // With no configured revocations the CRL still holds one entry, the dummy revocation.
            listOf(DUMMY_CERTIFICATE_REVOCATION)
        } else {
            consoleLogger.info("Generating the CRL with the following revocations:")
            crl.revocations.map {
                // The serial number is parsed as a decimal string, so a non-numeric value throws
                // NumberFormatException; the date is epoch milliseconds.
                Revocation(serialNumber = BigInteger(it.certificateSerialNumber), date = Date(it.dateInMillis), reason = it.reason).also {
                    consoleLogger.info(it.toString())
                }
            }
        }

        val generatedCrl = createSignedCrl(
                issuer = authenticatedSigner,
                crlDistributionPoint = crl.crlDistributionUrl,
                validDuration = Duration.ofDays(crl.validDays.toLong()),
                revocations = certificateRevocations,
                indirectCrl = crl.indirectIssuer)
        // Creates missing parent directories and overwrites any existing file at this path.
        FileUtils.writeByteArrayToFile(crl.filePath.toFile(), generatedCrl.encoded)
        consoleLogger.info("The CRL has been generated and stored in ${crl.filePath}")
    }
}
