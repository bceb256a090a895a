/*
 * Keeps one P-256 EC signing key pair in the Android Keystore and exposes its public key and
 * SHA-256 ECDSA signatures as Base64 strings. The constructor generates the key only when the
 * alias is absent, so publicKey and sign always read the same stored key afterwards. The private
 * key is looked up by alias for each signature rather than held in a field.
 */
package il.co.mimelor.smartglasses

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class AndroidDeviceProof : DeviceProof {
    private val alias = "STV_SONIOX_CLOUD_DEVICE_V1"
    /**
     * The AndroidKeyStore provider must be loaded before use; null means no input stream or
     * password.
     */
    private val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    init {
        // Create the signing key pair once per install.
        synchronized(AndroidDeviceProof::class.java) {
            // The lock is on the class object, so two instances built at once cannot both see the
            // alias missing and generate twice.
            if (!store.containsAlias(alias)) {
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore",
                )
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN,
                    )
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generator.generateKeyPair()
            }
        }
    }

    /**
     * The X.509-encoded public key is taken from the certificate the keystore holds for the alias.
     */
    override val publicKey: String
        get() = Base64.getEncoder()
            .encodeToString(store.getCertificate(alias).publicKey.encoded)

    override fun sign(message: String): String {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(
            store.getKey(alias, null) as PrivateKey,
        )
        signature.update(message.toByteArray(Charsets.UTF_8))
        // Java's SHA256withECDSA returns a DER-encoded signature, which is Base64-encoded here.
        return Base64.getEncoder().encodeToString(signature.sign())
    }
}
