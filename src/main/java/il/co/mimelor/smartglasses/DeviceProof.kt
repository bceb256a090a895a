/*
 * Builds the exact text a device key signs to answer a server challenge. It also declares a signer
 * that exposes that key's public half and produces signatures.
 */
package il.co.mimelor.smartglasses

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException

internal fun proofMessage(path: String, challengeId: String, nonce: String): String {
    require(path in setOf(
        "/v1/audio", "/v1/token", "/v1/enroll", "/v1/status", "/v1/cancel", "/v1/license/status", "/v1/license/redeem"
    ))
    // Both ids must be 20 to 80 URL-safe characters, otherwise IllegalArgumentException is thrown.
    require(challengeId.matches(Regex("[A-Za-z0-9_-]{20,80}")))
    require(nonce.matches(Regex("[A-Za-z0-9_-]{20,80}")))
    // No field can contain a newline, so the five joined lines stay unambiguous.
    return listOf("STV1", "POST", path, challengeId, nonce).joinToString("\n")
}

interface DeviceProof {
    @get:Throws(KeyStoreException::class)
    val publicKey: String

    @Throws(
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class
    )
    fun sign(message: String): String
}
