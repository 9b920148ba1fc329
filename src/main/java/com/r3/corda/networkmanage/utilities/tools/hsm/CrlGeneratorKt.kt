@file:JvmName("CrlGeneratorKt")

package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.common.utils.Revocation
import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.common.utils.createSignedCrl
import com.r3.corda.networkmanage.common.utils.DUMMY_CERTIFICATE_REVOCATION
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSignerConfig
import com.r3.corda.networkmanage.hsm.configuration.getSigner
import com.r3.corda.networkmanage.utilities.tools.common.HsmCrlConfig
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.apache.commons.io.FileUtils
import java.math.BigInteger
import java.time.Duration
import java.util.Date

fun generateCrl(keyStore: HsmKeyStoreConfig, crl: HsmCrlConfig, certificatesStore: X509KeyStore) {
    val signerConfig = HsmSignerConfig(keyStore, crl.signingKey)
    // The CRL is signed and written only inside the authenticated session.
    getSigner(signerConfig, certificatesStore).authenticate { signer ->
        val serialNumbers = if (crl.revocations.isEmpty()) {
            consoleLogger.info("Generating an empty CRL...")
            // An empty revocation list is replaced by the single DUMMY_CERTIFICATE_REVOCATION
            // entry.
            listOf(DUMMY_CERTIFICATE_REVOCATION)
        } else {
            consoleLogger.info("Generating the CRL with the following revocations:")
            crl.revocations.map {
                // Serial numbers are decimal strings; a non-numeric one throws
                // NumberFormatException before anything is signed.
                Revocation(BigInteger(it.certificateSerialNumber), Date(it.dateInMillis), it.reason).also {
                    consoleLogger.info(it.toString())
                }
            }
        }
        val generatedCrl = createSignedCrl(
                issuer = signer,
                crlDistributionPoint = crl.crlDistributionUrl,
                validDuration = Duration.ofDays(crl.validDays.toLong()),
                revocations = serialNumbers,
                indirectCrl = crl.indirectIssuer
        )
        // Creates missing parent directories and overwrites any existing file at filePath.
        FileUtils.writeByteArrayToFile(crl.filePath.toFile(), generatedCrl.encoded)
        consoleLogger.info("The CRL has been generated and stored in ${crl.filePath}")
    }
}
