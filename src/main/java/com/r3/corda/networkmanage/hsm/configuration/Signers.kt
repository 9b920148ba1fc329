package com.r3.corda.networkmanage.hsm.configuration

import com.r3.corda.networkmanage.hsm.authentication.Authenticator
import com.r3.corda.networkmanage.hsm.authentication.createProvider
import com.r3.corda.networkmanage.hsm.utils.HsmX509Utilities
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.net.URL
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate

/** A key able to sign, with the certificate that names it as issuer and the provider that holds it. */
class AuthenticatedSigner(val certificate: X509Certificate, val privateKey: PrivateKey, val provider: Provider)

/** Hands an [AuthenticatedSigner] to a block once the key's store has been opened. */
fun interface Signer {
    fun authenticate(block: (AuthenticatedSigner) -> Unit)
}

data class HsmSignerConfig(val keyStore: HsmKeyStoreConfig, val signingKey: HsmSigningKeyConfig)

data class LocalSignerConfig(val keyStore: LocalKeyStoreConfig, val alias: String, val password: String, val crlDistributionUrl: URL? = null)

/** The issuer certificate is read from [certificatesStore] under the signing key's alias. */
fun getSigner(config: HsmSignerConfig, certificatesStore: X509KeyStore): Signer = Signer { block ->
    val signingKey = config.signingKey
    val provider = createProvider(requireNotNull(signingKey.group) { "HSM key group needs to be defined." },
            requireNotNull(signingKey.specifier) { "HSM key specifier needs to be defined." }, config.keyStore.device)
    Authenticator(config.keyStore.users, provider).connectAndAuthenticate { hsmProvider, _ ->
        val privateKey = HsmX509Utilities.retrievePrivateKey(signingKey.alias, HsmX509Utilities.getAndInitializeKeyStore(hsmProvider), null)
        block(AuthenticatedSigner(certificatesStore.getCertificate(signingKey.alias), privateKey, hsmProvider))
    }
}

fun LocalSignerConfig.getSigner(certificatesStore: X509KeyStore): Signer = Signer { block ->
    val privateKey = keyStore.load().getPrivateKey(alias, password)
    block(AuthenticatedSigner(certificatesStore.getCertificate(alias), privateKey, Crypto.findProvider(BouncyCastleProvider.PROVIDER_NAME)))
}
