/*
 * Issues one X.509 certificate whose key pair lives in a hardware security module (HSM), driven by
 * an HsmCertificateConfig. generate opens an HSM session for this certificate's key and creates
 * the key and a certificate signing request (CSR). It then finds the signing key (its own, or that
 * of the config named by signer) and has a second session under that key's group sign the
 * certificate. The certificate is written back into the HSM and, if configured, a CRL is produced.
 * Last, the certificate goes to the network trust store.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.configuration.HsmKeyStoreConfig
import com.r3.corda.networkmanage.hsm.configuration.HsmSigningKeyConfig
import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_KEY_PURPOSES
import com.r3.corda.networkmanage.utilities.tools.DEFAULT_KEY_USAGES
import com.r3.corda.networkmanage.utilities.tools.common.AuthorityAccessInfoConfig
import com.r3.corda.networkmanage.utilities.tools.common.HsmKeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyPurposeEnum
import com.r3.corda.networkmanage.utilities.tools.common.KeyUsageEnum
import com.r3.corda.networkmanage.utilities.tools.hsm.generateCertificate
import com.r3.corda.networkmanage.utilities.tools.hsm.generateKeyAndCsr
import com.r3.corda.networkmanage.utilities.tools.hsm.updateCertificate

import java.security.KeyStore
import java.security.Provider
import java.security.cert.X509Certificate

import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest

/**
 * With no signer the certificate is self-signed, and by default it then also goes into the trust
 * store; validDays defaults to 7300.
 */
data class HsmCertificateConfig(
        override val key: HsmKeyConfig? = null,
        override val signer: String? = null,
        val signatureAlgorithm: String = "SHA256withECDSA",
        override val isSelfSigned: Boolean = signer.isNullOrEmpty(),
        val validDays: Int = 365 * 20,
        override val role: CertRole? = null,
        val keyUsages: List<KeyUsageEnum> = DEFAULT_KEY_USAGES,
        val keyPurposes: List<KeyPurposeEnum> = DEFAULT_KEY_PURPOSES,
        val issuesCertificates: Boolean = true,
        val cpsUrl: String? = null,
        val authorityAccessInfo: AuthorityAccessInfoConfig? = null,
        override val subject: X500Name,
        override val crl: HsmCrlConfig? = null,
        override val includeInTrustStore: Boolean = isSelfSigned)
    : DefaultCertificateConfig(key, signer, isSelfSigned, includeInTrustStore, subject, crl, role) {

    companion object {
        const val DEFAULT_GROUP = "TEST"
    }

    // Falls back to a key in the default group named after the certificate alias when no key is configured.
    private val validatedKey by lazy {
        // The alias check runs before the key is looked at, so a missing alias fails even when a
        // key is configured. Kotlin's lazy does not cache the exception, so every later access
        // retries and fails the same way.
        val alias = requireNotNull(this.alias) { "The `alias` attribute of the certificate config has not been set." }
        // Either branch yields a group that is not null.
        this.key?.copy(group = this.key.group ?: DEFAULT_GROUP) ?: HsmKeyConfig(DEFAULT_GROUP, alias = alias)
    }

    override fun validatedKey(): KeyConfig {
        return validatedKey
    }

    /**
     * keyStore must be an HsmKeyStoreConfig, and every entry in certificates an
     * HsmCertificateConfig; otherwise the casts throw ClassCastException.
     */
    override fun generate(keyStore: KeyStoreConfig, certificates: List<DefaultCertificateConfig>, certificatesStore: X509KeyStore, networkTrustStore: X509KeyStore) {
        val hsmKeyStoreConfig = keyStore as HsmKeyStoreConfig
        // The session opened here uses this certificate's own key group, specifier and
        // storeExternal flag.
        val authenticator = Authenticator(hsmKeyStoreConfig.users, createProvider(validatedKey.group ?: DEFAULT_GROUP, validatedKey.specifier, hsmKeyStoreConfig.device, validatedKey.storeExternal))
        authenticator.connectAndAuthenticate { provider, _ ->
            val hsmKeyStore = HsmX509Utilities.getAndInitializeKeyStore(provider)
            // The key pair is created in the HSM before the certificate exists; the CSR carries
            // its public key and the configured subject.
            val csr = generateKeyAndCsrForProvider(provider, hsmKeyStore)
            // This config is removed from the candidates by data-class equality, so a config
            // cannot be picked as its own non-self-signed signer.
            val (hsmSigningKey, signerCrl) = getHsmSigningKeyAndCrlData(certificates.map { it as HsmCertificateConfig } - this)
            // This opens a second HSM session for the signer while the outer session is still
            // open.
            val certificate = generateCertificate(hsmSigningKey, hsmKeyStoreConfig, certificatesStore, csr, signerCrl)
            updateCertificate(certificate, hsmKeyStore)
            // The CRL names this certificate as its issuer, so it is signed with this certificate's
            // own key.
            crl?.generate(HsmSigningKeyConfig(validatedKey.group ?: DEFAULT_GROUP, validatedKey.alias, validatedKey.specifier), keyStore, certificatesStore)
            storeCertificate(networkTrustStore, certificate)
        }
    }

    private fun generateKeyAndCsrForProvider(provider: Provider, keyStore: KeyStore): PKCS10CertificationRequest {
        return generateKeyAndCsr(provider, validatedKey.copy(group = validatedKey.group ?: DEFAULT_GROUP), keyStore, subject)
    }

    /**
     * Written with its full package name because it shares its simple name with this class. The
     * CRL fields are null for self-signed certificates.
     */
    private fun toCertificateConfig(signingKey: HsmSigningKeyConfig, signerCrl: DefaultCrlConfig?): com.r3.corda.networkmanage.utilities.tools.common.HsmCertificateConfig {
        return com.r3.corda.networkmanage.utilities.tools.common.HsmCertificateConfig(
                signingKey = signingKey,
                signatureAlgorithm = signatureAlgorithm,
                isSelfSigned = isSelfSigned,
                validDays = validDays,
                role = role,
                keyUsages = keyUsages,
                keyPurposes = keyPurposes,
                issuesCertificates = issuesCertificates,
                cpsUrl = cpsUrl,
                authorityAccessInfo = authorityAccessInfo,
                crlDistributionUrl = signerCrl?.crlDistributionUrl?.toString(),
                crlIssuer = signerCrl?.issuer
        )
    }

    private fun getHsmSigningKeyAndCrlData(certificates: List<HsmCertificateConfig>): Pair<HsmSigningKeyConfig, HsmCrlConfig?> {
        // A self-signed certificate is signed with its own key and carries no CRL distribution
        // point.
        return if (isSelfSigned) {
            HsmSigningKeyConfig(validatedKey.group ?: DEFAULT_GROUP, validatedKey.alias, validatedKey.specifier) to null
        } else {
            // The match compares signer with the other configs' key aliases, not their certificate
            // aliases. If nothing matches, first throws NoSuchElementException.
            val signingCertificate = certificates.first { it.validatedKey.alias == signer }
            HsmSigningKeyConfig(signingCertificate.validatedKey.group
                    ?: DEFAULT_GROUP, signingCertificate.validatedKey.alias, signingCertificate.validatedKey.specifier) to signingCertificate.crl
        }
    }

    private fun generateCertificate(signingKey: HsmSigningKeyConfig, hsmKeyStore: HsmKeyStoreConfig, certificatesStore: X509KeyStore, csr: PKCS10CertificationRequest, signerCrl: HsmCrlConfig?): X509Certificate {
        // Unlike the session in generate, this provider is created without the storeExternal flag.
        // A null group or specifier is rejected up front.
        val authenticator = Authenticator(hsmKeyStore.users, createProvider(signingKey.group
                ?: throw IllegalArgumentException("HSM key group needs to be defined."), signingKey.specifier
                ?: throw IllegalArgumentException("HSM key specifier needs to be defined."), hsmKeyStore.device))
        // This resolves to the imported top-level generateCertificate, because this member takes
        // five arguments and the call passes six.
        return authenticator.connectAndAuthenticate { provider, _ ->
            generateCertificate(provider, HsmX509Utilities.getAndInitializeKeyStore(provider), certificatesStore, requireNotNull(alias) { "The `alias` attribute of the certificate config has not been set." }, toCertificateConfig(signingKey, signerCrl), JcaPKCS10CertificationRequest(csr))
        }
    }

    /**
     * Stores the signed certificate in the HSM key store under this certificate's own key, through
     * the imported three-argument updateCertificate.
     */
    private fun updateCertificate(certificate: X509Certificate, keyStore: KeyStore) {
        updateCertificate(certificate, keyStore, HsmSigningKeyConfig(validatedKey.group ?: DEFAULT_GROUP, validatedKey.alias, validatedKey.specifier))
    }
}
