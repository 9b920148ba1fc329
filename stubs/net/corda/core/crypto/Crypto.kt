// Stand-in for the core crypto registry: named signature schemes, key generation and providers.
package net.corda.core.crypto

import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Provider
import java.security.Security
import java.security.spec.ECGenParameterSpec

data class SignatureScheme(val schemeCodeName: String, val signatureName: String, val algorithmName: String, val curve: String?, val keySize: Int?)

object Crypto {
    private val bouncyCastle: Provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)
            ?: BouncyCastleProvider().also { Security.addProvider(it) }

    /**
     * Only three schemes are registered here, so codes that Corda's Crypto accepts, such as
     * EDDSA_ED25519_SHA512 and SPHINCS256_SHA256, fail in findSignatureScheme.
     */
    private val schemes = listOf(
            SignatureScheme("RSA_SHA256", "SHA256withRSA", "RSA", null, 3072),
            SignatureScheme("ECDSA_SECP256K1_SHA256", "SHA256withECDSA", "EC", "secp256k1", null),
            SignatureScheme("ECDSA_SECP256R1_SHA256", "SHA256withECDSA", "EC", "secp256r1", null)
    ).associateBy { it.schemeCodeName }

    fun findSignatureScheme(schemeCodeName: String): SignatureScheme =
            requireNotNull(schemes[schemeCodeName]) { "Unsupported key/algorithm for schemeCodeName: $schemeCodeName" }

    fun generateKeyPair(scheme: SignatureScheme): KeyPair = KeyPairGenerator.getInstance(scheme.algorithmName, bouncyCastle).run {
        if (scheme.curve != null) initialize(ECGenParameterSpec(scheme.curve)) else initialize(scheme.keySize!!)
        generateKeyPair()
    }

    fun findProvider(providerName: String): Provider =
            if (providerName == bouncyCastle.name) bouncyCastle else requireNotNull(Security.getProvider(providerName)) { "Unknown provider $providerName" }
}
