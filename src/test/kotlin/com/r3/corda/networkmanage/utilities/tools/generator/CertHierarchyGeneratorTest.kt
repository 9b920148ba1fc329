/*
 * Tests the cert-hierarchy-generator command and the config helpers behind it. certificates()
 * describes a root, a doorman CA and a network map certificate. The two generation tests build
 * that hierarchy once with a local key store and once with an HSM key store. assertHierarchy then
 * checks signatures, roles and CRL issuers, and runs certs-validator on the written stores. The
 * last tests cover signers that do not exist, at the command level and at the config level through
 * validate and orderBySigner.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.utilities.runToolCommand
import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigFactory
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class CertHierarchyGeneratorTest {
    @TempDir
    lateinit var dir: File

    @AfterEach
    fun clear() {
        // The HSM test sets this property; clearing it after each test keeps it out of later tests
        // in the same JVM.
        System.clearProperty("hsm.standin.root")
    }

    /**
     * signer defaults to cordarootca, and another alias makes both child entries name a signer
     * that is not defined; the stores are opened with the password in globalPassword.
     */
    private fun certificates(signer: String = "cordarootca") = """
        certificates {
          cordarootca { subject = "CN=Root, O=Example, L=London, C=GB", crl { crlDistributionUrl = "http://example.com/root.crl", filePath = "${dir.resolve("root.crl")}" } }
          doormanca { signer = $signer, role = DOORMAN_CA, subject = "CN=Doorman, O=Example, L=London, C=GB", crl { crlDistributionUrl = "http://example.com/doorman.crl", filePath = "${dir.resolve("doorman.crl")}" } }
          networkmap { signer = $signer, role = NETWORK_MAP, subject = "CN=Network Map, O=Example, L=London, C=GB" }
        }
        certificatesStore { file = "${dir.resolve("certs.jks")}" }
        networkTrustStore { file = "${dir.resolve("trust.jks")}" }
        globalPassword = password"""

    /**
     * Every run writes gen.conf into dir, so it is the only file when generation writes nothing.
     */
    private fun generate(config: String) = runToolCommand(arrayOf("cert-hierarchy-generator", "-f", dir.resolve("gen.conf").apply { writeText(config) }.path))

    /** Checks the hierarchy the way certs-validator and a relying party would. */
    private fun assertHierarchy() {
        val store = X509KeyStore.fromFile(dir.resolve("certs.jks").toPath(), "password")
        // The root comes from trust.jks rather than certs.jks, so each child is checked against
        // the trust store.
        val root = X509KeyStore.fromFile(dir.resolve("trust.jks").toPath(), "password").getCertificate("cordarootca")
        for ((alias, role) in listOf("doormanca" to CertRole.DOORMAN_CA, "networkmap" to CertRole.NETWORK_MAP)) {
            store.getCertificate(alias).verify(root.publicKey)
            assertEquals(role, CertRole.extract(store.getCertificate(alias)))
        }
        fun crl(name: String) = CertificateFactory.getInstance("X.509").generateCRL(dir.resolve(name).inputStream()) as X509CRL
        // The root's CRL must verify with the root key.
        crl("root.crl").verify(root.publicKey)
        // A CA's own CRL is issued and signed by that CA, not by its signer.
        assertEquals(store.getCertificate("doormanca").subjectX500Principal, crl("doorman.crl").issuerX500Principal)
        crl("doorman.crl").verify(store.getCertificate("doormanca").publicKey)
        dir.resolve("v.conf").writeText("""certificatesStore { file = "${dir.resolve("certs.jks")}", password = password }
            networkRootTrustStore { file = "${dir.resolve("trust.jks")}", password = password }""")
        // certs-validator gets the same stores and password and must exit 0.
        assertEquals(0, runToolCommand(arrayOf("certs-validator", "-f", dir.resolve("v.conf").path)))
    }

    @Test
    fun `a local hierarchy is generated and validates`() {
        assertEquals(0, generate("""keyStore { provider = local, file = "${dir.resolve("keys.jks")}" }""" + certificates()))
        assertHierarchy()
    }

    @Test
    fun `an HSM hierarchy is generated and validates`() {
        // The device folder lives under dir; the folder name 3001@localhost matches the host and
        // port in the keyStore config, and users.properties lists alice with pw1, the user that
        // config logs in as.
        System.setProperty("hsm.standin.root", dir.path)
        dir.resolve("3001@localhost").mkdirs()
        dir.resolve("3001@localhost/users.properties").writeText("alice=pw1\n")
        assertEquals(0, generate("keyStore { provider = hsm, host = localhost, port = 3001, users = [{ username = alice, password = pw1 }] }" + certificates()))
        assertHierarchy()
    }

    @Test
    fun `an unknown signer is reported and nothing is written`() {
        assertEquals(1, generate("""keyStore { provider = local, file = "${dir.resolve("keys.jks")}" }""" + certificates(signer = "nosuch")))
        // Exit 1 and the folder holds only gen.conf, so no store, key file or CRL was created.
        assertEquals(listOf("gen.conf"), dir.list()!!.toList())
    }

    @Test
    fun `validate reports a missing signer and certificates are ordered after their signers`() {
        // Parsed directly without running the command; unknown keys are ignored, and the stores
        // need no fields for this check.
        val config = ConfigFactory.parseString("""keyStore { file = keys.jks }, certificatesStore {}, networkTrustStore {}
            certificates {
              leaf { signer = intermediate, subject = "CN=Leaf" }
              intermediate { signer = root, subject = "CN=Intermediate" }
              root { subject = "CN=Root" }
              orphan { isSelfSigned = false, subject = "CN=Orphan" }
            }""").parseAs<CertHierarchyGeneratorConfig>(UnknownConfigKeysPolicy.IGNORE::handle)
        // leaf is listed before its signer, and orphan is not self-signed and has no signer.
        val certificates = config.processCertificatesConfigs()
        // The errors over all certificates are exactly these two messages, both about orphan; the
        // second shows its signing key as null.
        assertEquals(setOf("The certificate orphan is not self-signed and its signer is not defined.", "The signing key null for the orphan certificate cannot be found."),
                certificates.flatMap { it.validate(certificates) }.map { it.message }.toSet())
        val valid = certificates.filter { it.alias != "orphan" }
        // Signers come before what they sign whatever the input order: root, then intermediate,
        // then leaf.
        assertEquals(listOf("root", "intermediate", "leaf"), orderBySigner(valid).map { it.alias })
        // With orphan included, ordering throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { orderBySigner(certificates) }
    }
}
