/*
 * Tests the HSM commands in sequence against an HSM device folder set up under the temporary
 * directory before each test. Each test first creates the ROOT key rootca with
 * hsm-key-csr-generator. hsm-cert-extractor then copies that key's certificate into certs.jks, and
 * hsm-crl-generator signs a CRL with the same key. The test checks that CRL against the extracted
 * certificate. Every config starts with the same keyStore block.
 */
package com.r3.corda.networkmanage.utilities.tools.hsm

import com.r3.corda.networkmanage.utilities.runToolCommand
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class HsmToolsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Both users are named in each command's config and must match the users.properties written in
     * device().
     */
    private val keyStore = "keyStore { host = localhost, port = 3001, users = [{ username = alice, password = pw1 }, { username = bob, password = pw2 }] }\n"
    private val certificatesStore get() = "certificatesStore { file = \"${dir.resolve("certs.jks")}\", password = storepass, certificateAlias = rootca }\n"

    @BeforeEach
    fun device() {
        // The property points the device at dir, and the folder 3001@localhost pairs with the host
        // and port in keyStore; it is cleared after each test so later tests in the JVM do not see
        // it.
        System.setProperty("hsm.standin.root", dir.toString())
        Files.createDirectories(dir.resolve("3001@localhost"))
        Files.writeString(dir.resolve("3001@localhost/users.properties"), "alice=pw1\nbob=pw2\n")
    }

    @AfterEach
    fun clear() {
        System.clearProperty("hsm.standin.root")
    }

    private fun run(command: String, config: String): Int {
        // Files.writeString returns the path it wrote; keyStore is always put in front of the
        // given config.
        val file = Files.writeString(dir.resolve("$command.conf"), keyStore + config)
        return runToolCommand(arrayOf(command, "-f", file.toString()))
    }

    /**
     * NIST-P384 is requested, which the CSR test checks as the named curve secp384r1.
     */
    private fun generateKey() = run("hsm-key-csr-generator", "key { group = ROOT, alias = rootca, curve = NIST-P384 }\n" +
            "subject = \"CN=Root, O=Test, C=GB\"\ncsrFile = \"${dir.resolve("root.csr")}\"\n")

    private fun extractCertificate() = run("hsm-cert-extractor", certificatesStore + "key { group = ROOT, alias = rootca }\n")

    @Test
    fun `hsm-key-csr-generator writes a CSR signed by the new HSM key`() {
        assertEquals(0, generateKey())
        val csr = JcaPKCS10CertificationRequest(Files.readAllBytes(dir.resolve("root.csr")))
        // The subject prints its parts without spaces after the commas.
        assertEquals("CN=Root,O=Test,C=GB", csr.subject.toString())
        assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.publicKey)))
        // The curve's object identifier is read from the public key's algorithm parameters and
        // mapped to its name.
        assertEquals("secp384r1", org.bouncycastle.asn1.x9.ECNamedCurveTable.getName(
                org.bouncycastle.asn1.ASN1ObjectIdentifier.getInstance(csr.subjectPublicKeyInfo.algorithm.parameters)))
    }

    @Test
    fun `hsm-cert-extractor writes the key's certificate to the certificates store`() {
        assertEquals(0, generateKey())
        assertEquals(0, extractCertificate())
        val certificate = X509KeyStore.fromFile(dir.resolve("certs.jks"), "storepass").getCertificate("rootca")
        // The extracted certificate carries the CSR's public key, so it belongs to the generated
        // key.
        assertEquals(JcaPKCS10CertificationRequest(Files.readAllBytes(dir.resolve("root.csr"))).publicKey, certificate.publicKey)
    }

    @Test
    fun `hsm-crl-generator writes a CRL signed by the HSM key`() {
        assertEquals(0, generateKey())
        assertEquals(0, extractCertificate())
        // certificatesStore is passed again, naming the certificate rootca extracted just before,
        // and the CRL is signed with the ROOT key rootca.
        assertEquals(0, run("hsm-crl-generator", certificatesStore + "crl { signingKey { group = ROOT, alias = rootca }, validDays = 7, " +
                "crlDistributionUrl = \"http://localhost/crl\", indirectIssuer = false, filePath = \"${dir.resolve("root.crl")}\", " +
                "revocations = [{ certificateSerialNumber = \"42\", dateInMillis = 1700000000000, reason = KEY_COMPROMISE }] }\n"))
        val crl = CertificateFactory.getInstance("X.509").generateCRL(ByteArrayInputStream(Files.readAllBytes(dir.resolve("root.crl")))) as X509CRL
        crl.verify(X509KeyStore.fromFile(dir.resolve("certs.jks"), "storepass").getCertificate("rootca").publicKey)
        // Serial 42 from the revocations list must be in the CRL.
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(42)))
    }
}
