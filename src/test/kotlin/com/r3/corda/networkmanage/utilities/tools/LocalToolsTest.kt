/*
 * Exercises the local key, CSR, certificate, CRL, key-copier and certs-validator commands in this
 * JVM through runToolCommand, each reading a config written into the temporary folder. The helpers
 * chain into a hierarchy. keyAndCsr stores a key in keys.jks and writes a CSR, and sign turns a
 * CSR into a certificate in certs.jks. updateRootKey puts the root's certificate back on its key.
 * rootAndChildren runs these for the root before signing any child. The tests then open the stores
 * with X509KeyStore and check signatures, issuers, roles and CRL contents.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.utilities.runToolCommand
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.math.BigInteger
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Runs the local tools as a user would: configs in a folder, each command through the program's start. */
class LocalToolsTest {
    @TempDir
    lateinit var dir: File

    /**
     * Both are getters because they read dir, which only holds a value once JUnit injects it; a
     * stored value would be built too early.
     */
    private val keyStore get() = """keyStore { file = "${dir.resolve("keys.jks")}", password = "storepass" }"""
    private val certificatesStore get() = """file = "${dir.resolve("certs.jks")}", password = "certpass""""

    private fun run(vararg args: String) = runToolCommand(arrayOf(*args))

    /**
     * The file name includes the config's hashCode, so different configs for one command get
     * separate files and all of them stay on disk, which the old-shape test depends on.
     */
    private fun tool(command: String, config: String): Int = dir.resolve("$command-${config.hashCode()}.conf")
            .apply { writeText(config) }.let { run(command, "-f", it.path) }

    /**
     * The key password equals the store password; the CN and the CSR file name both come from the
     * alias.
     */
    private fun keyAndCsr(alias: String) = tool("local-key-csr-generator", """$keyStore
        key { alias = "$alias", password = "storepass" }
        subject = "CN=$alias, O=Example, L=London, C=GB"
        csrFile = "${dir.resolve("$alias.csr")}"""")

    /**
     * A null role leaves role out, as for the self-signed root; oldShape writes signingKeyAlias,
     * signingKeyPassword and isCa in place of the signingKey block, issuesCertificates and
     * isSelfSigned.
     */
    private fun sign(alias: String, role: String?, selfSigned: Boolean = false, oldShape: Boolean = false) = tool("local-csr-signer", """$keyStore
        certificatesStore { $certificatesStore, certificateAlias = "$alias" }
        csrFile = "${dir.resolve("$alias.csr")}"
        certificate {
          ${if (oldShape) "signingKeyAlias = cordarootca, signingKeyPassword = storepass, isCa = true" else
            "signingKey { alias = cordarootca, password = storepass }, issuesCertificates = true, isSelfSigned = $selfSigned"}
          signatureAlgorithm = "SHA256withECDSA"
          validDays = 365
          ${role?.let { "role = $it" } ?: ""}
          crlDistributionUrl = "http://example.com/root.crl"
        }""")

    private fun updateRootKey() = tool("local-cert-updater", """$keyStore
        certificatesStore { $certificatesStore, certificateAlias = cordarootca }
        key { alias = cordarootca, password = storepass }""")

    /**
     * The root key, its self-signed certificate and the key update come first; each role then gets
     * a key, CSR and certificate under the role name in lower case, e.g. DOORMAN_CA becomes
     * doorman_ca.
     */
    private fun rootAndChildren(vararg roles: String) {
        assertEquals(0, keyAndCsr("cordarootca"))
        assertEquals(0, sign("cordarootca", null, selfSigned = true))
        assertEquals(0, updateRootKey())
        for (role in roles) {
            assertEquals(0, keyAndCsr(role.lowercase()))
            assertEquals(0, sign(role.lowercase(), role))
        }
    }

    /**
     * Opened again on every call, so each read sees what the last command wrote.
     */
    private fun certificates() = X509KeyStore.fromFile(dir.resolve("certs.jks").toPath(), "certpass")

    @Test
    fun `local-key-csr-generator stores a key and writes a CSR signed by it`() {
        assertEquals(0, keyAndCsr("cordarootca"))
        val csr = JcaPKCS10CertificationRequest(dir.resolve("cordarootca.csr").readBytes())
        // The CSR's signature must verify with the public key it carries.
        assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(csr.publicKey)))
        // Before any signing, the key's chain holds exactly one certificate, whose public key must
        // match the CSR's.
        val key = X509KeyStore.fromFile(dir.resolve("keys.jks").toPath(), "storepass").getCertificateChain("cordarootca").single().publicKey
        assertEquals(key, csr.publicKey)
    }

    @Test
    fun `local-csr-signer self-signs a root and signs role certificates under it`() {
        rootAndChildren("DOORMAN_CA", "NETWORK_MAP")
        val root = certificates().getCertificate("cordarootca")
        // The root verifies with its own public key, which shows it is self-signed.
        root.verify(root.publicKey)
        val doorman = certificates().getCertificate("doorman_ca")
        doorman.verify(root.publicKey)
        assertEquals(root.subjectX500Principal, doorman.issuerX500Principal)
        assertEquals(CertRole.DOORMAN_CA, CertRole.extract(doorman))
        assertEquals(CertRole.NETWORK_MAP, CertRole.extract(certificates().getCertificate("network_map")))
    }

    @Test
    fun `local-csr-signer upgrades a config in the old shape`() {
        rootAndChildren()
        assertEquals(0, keyAndCsr("doorman"))
        // Run without --config-is-old, the old shape fails with exit code 1.
        assertEquals(1, sign("doorman", "DOORMAN_CA", oldShape = true))
        // That same old-shape file is found by its signingKeyAlias text and run again with
        // --config-is-old, which succeeds.
        assertEquals(0, run("local-csr-signer", "-f", dir.listFiles()!!.single { it.readText().contains("signingKeyAlias") }.path, "--config-is-old"))
        certificates().getCertificate("doorman").verify(certificates().getCertificate("cordarootca").publicKey)
    }

    @Test
    fun `local-cert-updater puts the signed certificate on the key`() {
        assertEquals(0, keyAndCsr("cordarootca"))
        assertEquals(0, sign("cordarootca", null, selfSigned = true))
        assertEquals(0, updateRootKey())
        val chain = X509KeyStore.fromFile(dir.resolve("keys.jks").toPath(), "storepass").getCertificateChain("cordarootca")
        // After the update, the key's chain is exactly the one certificate stored in certs.jks.
        assertEquals(listOf(certificates().getCertificate("cordarootca")), chain)
    }

    @Test
    fun `local-crl-generator writes a CRL signed by the root with each revocation`() {
        rootAndChildren()
        val crlFile = dir.resolve("root.crl")
        fun crl(reason: String) = tool("local-crl-generator", """$keyStore
            certificatesStore { $certificatesStore, certificateAlias = cordarootca }
            crl {
              signingKey { alias = cordarootca, password = storepass }
              validDays = 7, crlDistributionUrl = "http://example.com/root.crl", indirectIssuer = true, filePath = "$crlFile"
              revocations = [{ certificateSerialNumber = "12345", dateInMillis = 1700000000000, reason = KEY_COMPROMISE },
                             { certificateSerialNumber = "678", dateInMillis = 1700000001000, reason = $reason }]
            }""")
        // With CERTIFICATE_HOLD as the second reason the command exits 1 and writes no CRL file.
        assertEquals(1, crl("CERTIFICATE_HOLD"))
        assertTrue(!crlFile.exists())
        assertEquals(0, crl("SUPERSEDED"))
        val generated = CertificateFactory.getInstance("X.509").generateCRL(crlFile.inputStream()) as X509CRL
        generated.verify(certificates().getCertificate("cordarootca").publicKey)
        assertEquals(setOf(BigInteger("12345"), BigInteger("678")), generated.revokedCertificates.map { it.serialNumber }.toSet())
        // nextUpdate minus thisUpdate must equal validDays 7 in milliseconds: 7 × 24 × 3600 × 1000
        // = 604,800,000.
        assertTrue(generated.nextUpdate.time - generated.thisUpdate.time == 7L * 24 * 3600 * 1000)
        assertTrue(generated.criticalExtensionOIDs.contains("2.5.29.28"))
    }

    @Test
    fun `key-copier copies a key under a new alias`() {
        rootAndChildren()
        val target = dir.resolve("target.jks").toPath()
        // The target store is created empty with targetpass before the copy runs.
        X509KeyStore.fromFile(target, "targetpass", createNew = true).update { }
        assertEquals(0, run("key-copier", "--srckeystore", dir.resolve("keys.jks").path, "--srcstorepass", "storepass", "--srcalias", "cordarootca",
                "--destkeystore", target.toString(), "--deststorepass", "targetpass", "--destalias", "copy"))
        val copied = X509KeyStore.fromFile(target, "targetpass")
        // The source key under cordarootca must equal the copy under the new alias and the target
        // store's password.
        assertEquals(X509KeyStore.fromFile(dir.resolve("keys.jks").toPath(), "storepass").getPrivateKey("cordarootca", "storepass"),
                copied.getPrivateKey("copy", "targetpass"))
    }

    @Test
    fun `certs-validator needs both roles under the trusted root`() {
        rootAndChildren("DOORMAN_CA")
        // The certificates store is also given as the trusted root store, with no
        // certificateAlias.
        val config = """certificatesStore { $certificatesStore }, networkRootTrustStore { $certificatesStore }"""
        // With only the doorman CA signed, validation fails with 1; signing a NETWORK_MAP
        // certificate under the same root makes it pass.
        assertEquals(1, tool("certs-validator", config))
        assertEquals(0, keyAndCsr("network_map"))
        assertEquals(0, sign("network_map", "NETWORK_MAP"))
        assertEquals(0, tool("certs-validator", config))
    }
}
