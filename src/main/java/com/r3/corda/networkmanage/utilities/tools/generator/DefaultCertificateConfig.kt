/*
 * Describes one certificate in a generated hierarchy: its key, signer, subject, optional CRL and
 * role, with subclasses supplying key validation and generation. storeCertificate needs alias to
 * be set, which the constructor or setDefaults provides, and setDefaults also fills in the CRL
 * issuer. validate checks the signer name against the full list of configs, and generate receives
 * that same list along with the certificate and network trust stores.
 */
package com.r3.corda.networkmanage.utilities.tools.generator

import com.r3.corda.networkmanage.common.utils.consoleLogger
import com.r3.corda.networkmanage.hsm.configuration.KeyStoreConfig
import com.r3.corda.networkmanage.utilities.tools.common.KeyConfig
import java.security.cert.X509Certificate
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.asn1.x500.X500Name

sealed class DefaultCertificateConfig(
        open val key: KeyConfig?,
        open val signer: String?,
        open val isSelfSigned: Boolean,
        open val includeInTrustStore: Boolean,
        open val subject: X500Name,
        open val crl: DefaultCrlConfig?,
        open val role: CertRole?,
        alias: String? = null,
        defaultPassword: String? = null) {

    abstract fun validatedKey(): KeyConfig

    var alias: String? = alias

    var defaultPassword: String? = defaultPassword

    /**
     * Overwrites alias and defaultPassword even when the arguments are null, replacing any values
     * given to the constructor.
     */
    open fun setDefaults(alias: String?, defaultPassword: String?, keyStore: KeyStoreConfig) {
        this.alias = alias
        this.defaultPassword = defaultPassword
        // The CRL names this certificate's subject as its issuer; configs without a CRL skip this
        // step.
        crl?.issuer = subject
    }

    /**
     * Validates the signer settings of this certificate configuration against the given [certificates].
     */
    fun validate(certificates: List<DefaultCertificateConfig>): Set<CertificateHierarchyConfigError> {
        val errors = mutableSetOf<CertificateHierarchyConfigError>()

        // Self-signed certificates need no signer, so they return an empty set; a missing signer
        // is reported here and the lookup below still runs.
        if (!isSelfSigned) {
            if (signer == null) {
                errors.add(CertificateHierarchyConfigError("The certificate $alias is not self-signed and its signer is not defined."))
            }

            // Calls validatedKey on every listed config and compares the signer name with each
            // key's alias.
            if (!certificates.any { it.validatedKey().alias == signer }) {
                errors.add(CertificateHierarchyConfigError("The signing key $signer for the $alias certificate cannot be found."))
            }
        }

        return errors
    }

    abstract fun generate(keyStore: KeyStoreConfig,
                          certificates: List<DefaultCertificateConfig>,
                          certificatesStore: X509KeyStore,
                          networkTrustStore: X509KeyStore)

    protected fun storeCertificate(certificatesStore: X509KeyStore, certificate: X509Certificate) {

        // Certificates not flagged for the trust store are skipped without logging.
        if (includeInTrustStore) {
            // Throws IllegalArgumentException if alias was never set.
            certificatesStore.update { setCertificate(requireNotNull(alias) { "The `alias` attribute of the certificate config has not been set." }, certificate) }
            consoleLogger.info("Certificate stored under $alias in the network root trust store.")
        }
    }
}
