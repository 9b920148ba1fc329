/*
 * Covers three areas. First, mapping configs to classes: defaults for omitted keys, nulls for
 * optional keys, choosing the key config type by provider, rejecting some CRL reasons, and the
 * unknown-keys policies. Second, upgrading old-format configs. Third, building certificate chains
 * from a key store and finding a certificate by role in a tree, depth first.
 */
package com.r3.corda.networkmanage.utilities.tools

import com.r3.corda.networkmanage.common.utils.buildCertChainForLocal
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.LocalCsrSignerConfig
import com.r3.corda.networkmanage.utilities.tools.common.LocalKeyConfig
import com.r3.corda.networkmanage.utilities.tools.compatibility.upgradeUtilities
import com.r3.corda.networkmanage.utilities.tools.local.CrlGeneratorConfig
import com.r3.corda.networkmanage.utilities.tools.printing.CertificateTreeNode
import com.r3.cordacrossports.parseAs
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import net.corda.core.crypto.Crypto
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.config.UnknownConfigKeysPolicy
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.asn1.x500.X500Name
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.security.cert.CRLReason
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ConfigRulesTest {
    private fun config(text: String) = ConfigFactory.parseString(text)

    /**
     * A minimal valid LocalCsrSignerConfig. The variants below are made by appending to it or by
     * string replacement.
     */
    private val signerConfig = """keyStore { file = keys.jks, password = pw }, certificatesStore { file = certs.jks, password = pw, certificateAlias = a }
        csrFile = a.csr, certificate { signatureAlgorithm = SHA256withECDSA, validDays = 1, issuesCertificates = true, signingKey { alias = root } }"""

    @Test
    fun `configs map with defaults, nullables, custom parsers and the unknown-keys policy`() {
        // Parsing succeeds under FAIL, which shows that every key in signerConfig is known.
        val parsed = config(signerConfig).parseAs<LocalCsrSignerConfig>(UnknownConfigKeysPolicy.FAIL::handle)
        // keyUsages is absent from the config, so the default applies.
        assertEquals(DEFAULT_CERT_KEY_USAGES, parsed.certificate.keyUsages)
        assertEquals(false, parsed.certificate.isSelfSigned)
        assertNull(parsed.certificate.role)
        // signingKey gives only an alias, so its password is null.
        assertNull(parsed.certificate.signingKey!!.password)
        // provider = HSM selects HsmKeyConfig and maps group, alias and curve.
        assertEquals(HsmKeyConfig("G", alias = "k", curve = "NIST-P384"), config("provider = HSM, group = G, alias = k, curve = NIST-P384").parseAs<KeyConfig>(UnknownConfigKeysPolicy.IGNORE::handle))
        // provider = local selects LocalKeyConfig, with a null password when none is given.
        assertEquals(LocalKeyConfig("k", password = null), config("provider = local, alias = k").parseAs<KeyConfig>(UnknownConfigKeysPolicy.IGNORE::handle))
        // Any other provider value is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { config("provider = pkcs11, alias = k").parseAs<KeyConfig>(UnknownConfigKeysPolicy.IGNORE::handle) }
        // Under FAIL, one unknown key is enough to make parsing throw.
        assertFailsWith<ConfigException> { config("$signerConfig, extra = 1").parseAs<LocalCsrSignerConfig>(UnknownConfigKeysPolicy.FAIL::handle) }
        // Removing validDays fails even under IGNORE: the policy covers only unknown keys, and a
        // missing required key still throws.
        assertFailsWith<ConfigException.Missing> { config(signerConfig.replace("validDays = 1,", "")).parseAs<LocalCsrSignerConfig>(UnknownConfigKeysPolicy.IGNORE::handle) }
        // REASON is a placeholder, replaced below by each CRL reason under test.
        val revocation = """keyStore { file = k, password = p }, certificatesStore { file = c, password = p, certificateAlias = a }
            crl { signingKey { alias = a }, validDays = 1, crlDistributionUrl = "http://x", indirectIssuer = false, filePath = f,
                  revocations = [{ certificateSerialNumber = "1", dateInMillis = 0, reason = REASON }] }"""
        // An accepted reason name maps to the java.security.cert.CRLReason constant of the same
        // name.
        assertEquals(CRLReason.CA_COMPROMISE, config(revocation.replace("REASON", "CA_COMPROMISE")).parseAs<CrlGeneratorConfig>(UnknownConfigKeysPolicy.IGNORE::handle).crl.revocations.single().reason)
        for (refused in listOf("CERTIFICATE_HOLD", "REMOVE_FROM_CRL", "AA_COMPROMISE")) {
            // These three are CRLReason constants too, but the config refuses them with
            // IllegalArgumentException.
            assertFailsWith<IllegalArgumentException> { config(revocation.replace("REASON", refused)).parseAs<CrlGeneratorConfig>(UnknownConfigKeysPolicy.IGNORE::handle) }
        }
    }

    @Test
    fun `old configs move to the new keys only where the old key stands`() {
        // Old keys move to their new places. signingKeyAlias and signingKeyPassword go under
        // signingKey, and isCa = true sets both issuesCertificates and isSelfSigned.
        val upgraded = upgradeUtilities(config("certificate { signingKeyAlias = root, signingKeyPassword = pw, isCa = true }"), LocalCsrSignerConfig::class)
        assertEquals("root", upgraded.getString("certificate.signingKey.alias"))
        assertEquals("pw", upgraded.getString("certificate.signingKey.password"))
        assertTrue(upgraded.getBoolean("certificate.issuesCertificates") && upgraded.getBoolean("certificate.isSelfSigned"))
        // The old keys are removed, not kept next to the new ones.
        assertTrue(!upgraded.hasPath("certificate.isCa") && !upgraded.hasPath("certificate.signingKeyAlias"))
        val current = config("certificate { signingKey { alias = root } }")
        // A config already in the new format comes back equal, unchanged.
        assertEquals(current, upgradeUtilities(current, LocalCsrSignerConfig::class))
        // The crl section is upgraded the same way for CrlGeneratorConfig.
        assertEquals("root", upgradeUtilities(config("crl { signingKeyAlias = root }"), CrlGeneratorConfig::class).getString("crl.signingKey.alias"))
    }

    @Test
    fun `chains are built up to the root and roles are found depth first`(@TempDir dir: Path) {
        val provider = Crypto.findProvider("BC")
        val scheme = Crypto.findSignatureScheme("ECDSA_SECP256R1_SHA256")
        val rootKeys = Crypto.generateKeyPair(scheme)
        // The root has no issuer (null), and it is signed with its own key pair.
        val root = HsmX509Utilities.createCaCertificate(X500Name("CN=Root"), null, rootKeys, scheme.signatureName, rootKeys.public, 1, provider)
        fun issued(name: String, role: CertRole?) = Crypto.generateKeyPair(scheme).let {
            // Every issued certificate is signed with the root's key and carries the given role.
            HsmX509Utilities.createCaCertificate(X500Name("CN=$name"), root, rootKeys, scheme.signatureName, it.public, 1, provider, role = role)
        }
        val doorman = issued("Doorman", CertRole.DOORMAN_CA)
        val store = X509KeyStore.fromFile(dir.resolve("certs.jks"), "pw", createNew = true)
        store.update { setCertificate("doorman", doorman) }
        // The chain cannot be built while the doorman's issuer is missing from the store.
        assertFailsWith<IllegalArgumentException> { buildCertChainForLocal("doorman", store) }
        store.update { setCertificate("root", root) }
        // The chain runs from the requested certificate up to the root.
        assertEquals(listOf(doorman, root), buildCertChainForLocal("doorman", store))

        val first = CertificateTreeNode("first", issued("First", CertRole.NETWORK_MAP))
        // The tree has root, then doorman, then first, plus second directly under root. Both first
        // and second have the NETWORK_MAP role.
        val tree = CertificateTreeNode("root", root, mutableListOf(CertificateTreeNode("doorman", doorman, mutableListOf(first)),
                CertificateTreeNode("second", issued("Second", CertRole.NETWORK_MAP))))
        // The search is depth first, so first, two levels down under doorman, is found before
        // second, which is only one level down.
        assertSame(first, findCertificateWithRole(tree, CertRole.NETWORK_MAP))
        // The subtree of second holds no DOORMAN_CA certificate, so the result is null.
        assertNull(findCertificateWithRole(tree.children[1], CertRole.DOORMAN_CA))
    }
}
