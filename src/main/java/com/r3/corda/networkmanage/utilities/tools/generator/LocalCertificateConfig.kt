/*
 * Configures and produces one certificate backed by a local key store: each run creates a key pair
 * and CSR, issues the certificate, rebuilds its chain, optionally issues a CRL and writes the
 * certificate into a network trust store. setDefaults must run before generate, because the lazily
 * resolved key reads the alias and default password it stores. The issuer is either this entry
 * itself or another entry in the same list, matched by key alias. Settings are copied into the
 * common-package LocalCertificateConfig that the issuing routine consumes.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.LocalSigningKeyConfig
import com.r3.corda.networkmanage.common.utils.buildCertChainForLocal
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_KEY_PURPOSES
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_KEY_USAGES
import com.r3.corda.networkmanage.utilities.tools.common.AuthorityAccessInfoConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyPurposeEnum
import com.r3.corda.networkmanage.utilities.tools.common.KeyUsageEnum
import com.r3.corda.networkmanage.utilities.tools.common.LocalKeyConfig
import com.r3.corda.networkmanage.utilities.tools.local.generateCertificate
import com.r3.corda.networkmanage.utilities.tools.local.generateKeyAndCsr
import com.r3.corda.networkmanage.utilities.tools.local.updateCertificate
import net.corda.core.crypto.Crypto
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest

/**
 * With signer null or empty the certificate is self-signed, and by default only self-signed ones
 * go into the trust store; validDays 7300 is 20 years of 365 days.
 */
data class LocalCertificateConfig(
        override val key: LocalKeyConfig? = null,
        override val signer: String? = null,
        override val isSelfSigned: Boolean = signer == null || signer.isEmpty(),
        // 20 years
        val validDays: Int = 7300,
        override val role: CertRole? = null,
        val keyUsages: List<KeyUsageEnum> = DEFAULT_KEY_USAGES,
        val keyPurposes: List<KeyPurposeEnum> = DEFAULT_KEY_PURPOSES,
        val issuesCertificates: Boolean = true,
        val cpsUrl: String? = null,
        val authorityAccessInfo: AuthorityAccessInfoConfig? = null,
        override val subject: X500Name,
        override val crl: LocalCrlConfig? = null,
        override val includeInTrustStore: Boolean = isSelfSigned) : DefaultCertificateConfig(key, signer, isSelfSigned, includeInTrustStore, subject, crl, role) {

    /**
     * Lazy, so it is resolved on first use and then fixed; a later setDefaults call no longer
     * changes it.
     */
    private val validatedKey: LocalKeyConfig by lazy {
        // The alias is required even when an explicit key is configured, although that key's own
        // alias is kept.
        val alias = this.alias ?: throw IllegalArgumentException("The `alias` attribute of the certificate config has not been set.")
        // An explicit key keeps its own password, falling back to the default password only when
        // it has none.
        this.key?.run {
            this.copy(password = this.password
                    ?: this@LocalCertificateConfig.defaultPassword)
        } ?: LocalKeyConfig(alias = alias, password = this.defaultPassword)
    }

    override fun validatedKey(): KeyConfig = validatedKey

    /**
     * A defaultPassword argument wins; otherwise the key store's password is used, which requires
     * a LocalKeyStoreConfig or the cast fails.
     */
    override fun setDefaults(alias: String?, defaultPassword: String?, keyStore: KeyStoreConfig) {
        super.setDefaults(alias, defaultPassword, keyStore)
        this.defaultPassword = defaultPassword ?: (keyStore as LocalKeyStoreConfig).password
    }

    override fun generate(keyStore: KeyStoreConfig, certificates: List<DefaultCertificateConfig>, certificatesStore: X509KeyStore, networkTrustStore: X509KeyStore) {
        keyStore as LocalKeyStoreConfig
        // The key store password falls back to this entry's default password for every key store
        // operation below.
        val localKeyStore = keyStore.copy(password = keyStore.password ?: defaultPassword)
        val csr = this.generateKeyAndCsr(localKeyStore)

        // Get signing key alias and password, and if certificate is not self signed it will collect also CRL properties from signer certificate.
        val (signingKey: LocalSigningKeyConfig, signerCrlConfig: LocalCrlConfig?) = getSigningKeyAndCrlData(localKeyStore, certificates.map {
            // Removing this entry, compared by data class equality, leaves the candidate issuers.
            it as LocalCertificateConfig
        } - this)
        // The certificate is issued from the new CSR, signed with the chosen key and carrying the
        // issuer's CRL settings.
        val certificate = this.generateCertificate(localKeyStore, signingKey, certificatesStore, csr, signerCrlConfig)
        // Trigger cert chain update
        this.updateCertificate(certificatesStore, localKeyStore, LocalSigningKeyConfig(validatedKey.alias, validatedKey.password))

        // Generate and update CRL for certificate
        crl?.run { generate(LocalSigningKeyConfig(validatedKey.alias, validatedKey.password), localKeyStore, certificatesStore) }

        // Store certificate in truststore
        this.storeCertificate(networkTrustStore, certificate)
    }

    /**
     * Translates this config into the issuing routine's settings; the signature name follows the
     * key's algorithm, and the CRL distribution URL and issuer come from the issuer's CRL config,
     * if any.
     */
    private fun toCertificateConfig(signingKey: LocalSigningKeyConfig, issuerCrlConfig: DefaultCrlConfig?) =
            com.r3.corda.networkmanage.utilities.tools.common.LocalCertificateConfig(signingKey = signingKey,
                    signatureAlgorithm = Crypto.findSignatureScheme(validatedKey.algorithm).signatureName,
                    isSelfSigned = isSelfSigned,
                    validDays = validDays,
                    role = role,
                    keyUsages = keyUsages,
                    keyPurposes = keyPurposes,
                    issuesCertificates = issuesCertificates,
                    cpsUrl = cpsUrl,
                    authorityAccessInfo = authorityAccessInfo,
                    crlDistributionUrl = issuerCrlConfig?.crlDistributionUrl?.toString(),
                    crlIssuer = issuerCrlConfig?.issuer)

    private fun generateKeyAndCsr(keyStore: LocalKeyStoreConfig): PKCS10CertificationRequest {
        // Delegates to the top-level function, filling the key password from the key store when
        // the key has none.
        return generateKeyAndCsr(validatedKey.copy(password = validatedKey.password ?: keyStore.password), keyStore, subject)
    }

    private fun generateCertificate(keyStore: LocalKeyStoreConfig, signingKey: LocalSigningKeyConfig, certificateStore: X509KeyStore, csr: PKCS10CertificationRequest, signerCrl: LocalCrlConfig?): java.security.cert.X509Certificate {
        // The certificate is stored under this entry's alias, which must be set.
        return generateCertificate(keyStore, certificateStore, this.alias!!, toCertificateConfig(signingKey, signerCrl), JcaPKCS10CertificationRequest(csr))
    }

    /**
     * Yields the key that signs this certificate and the CRL settings to embed in it.
     */
    private fun getSigningKeyAndCrlData(keyStore: LocalKeyStoreConfig, signers: List<LocalCertificateConfig>): Pair<LocalSigningKeyConfig, LocalCrlConfig?> {
        return if (isSelfSigned) {
            // Self-signed certificates sign with their own key and embed no issuer CRL data.
            Pair(LocalSigningKeyConfig(alias = validatedKey.alias, password = validatedKey.password
                    ?: keyStore.password), null)
        } else {
            // Throws NoSuchElementException when no other entry's key alias equals the signer
            // name; with two matches the first in list order wins.
            val signingCertificate = signers.first { it.validatedKey.alias == this.signer }
            // The issuer's key password is used as configured, with no key store fallback.
            Pair(LocalSigningKeyConfig(alias = signingCertificate.validatedKey.alias, password = signingCertificate.validatedKey.password), signingCertificate.crl)
        }
    }

    private fun updateCertificate(certificateStore: X509KeyStore, keyStore: KeyStoreConfig?, key: LocalSigningKeyConfig) {
        keyStore as LocalKeyStoreConfig
        // The chain is read back from the certificate store by this alias, so it sees the
        // certificate just issued.
        val certChain = buildCertChainForLocal(this.alias ?: throw IllegalArgumentException("Certificate alias has not been set."), certificateStore)
        updateCertificate(certChain, keyStore, key)
    }
}
