/*
 * Registers a JCA provider named AndroidKeyStore with a KeyStore service and an EC
 * KeyPairGenerator service, both backed by one shared in-memory map. The generator reads the alias
 * from a KeyGenParameterSpec, makes the pair and files it under that alias. The store then answers
 * lookups from the same map and wraps each public key in a minimal certificate. install must run
 * before any getInstance call that names this provider.
 */
package il.co.mimelor.smartglasses

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Date

/** The host JVM has no AndroidKeyStore: this in-memory one stands in for it, for AndroidDeviceProof. */
internal object TestAndroidKeyStore {
    /**
     * Shared by every Generator and Store instance, so entries survive from one test to the next
     * until engineDeleteEntry removes them.
     */
    val keys = mutableMapOf<String, KeyPair>()

    /**
     * Security.addProvider returns -1 and changes nothing when a provider of this name is already
     * present, so repeated calls keep the first registration.
     */
    fun install() {
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "test key store") {
            init {
                putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?) = Store()
                })
                putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?) = Generator()
                })
            }
        })
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Any spec other than KeyGenParameterSpec fails the cast with ClassCastException; the
         * alias is held until generateKeyPair.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Whatever curve the spec asks for, the pair is always secp256r1 from the host's SunEC,
         * and a new pair for an existing alias replaces the old one.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", "SunEC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        /**
         * A new Cert is built on each call, or null when the alias is absent; the chain below is
         * that single certificate.
         */
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Reports the time of this call, not when the pair was generated.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = java.util.Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    class Cert(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's own encoding, not a DER certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Accepts any key without checking a signature.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString() = "test certificate"
        override fun getPublicKey() = key
    }
}
