/*
 * Parses a JSON envelope carrying a sign-in token, user id and device id, and returns it only when
 * every check passes; any failed check throws IllegalArgumentException from require.
 */
package il.co.mimelor.smartglasses

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

internal data class TrialBootstrapEnvelope(
    val token: String,
    val uid: String,
    val deviceId: String,
) {
    companion object {
        fun parse(
            raw: String,
            publicKey: String,
            now: Long,
            expectedDeviceId: String,
        ): TrialBootstrapEnvelope {
            // Rejects input larger than 8 KiB of UTF-8 before any JSON parsing is done.
            require(raw.toByteArray(Charsets.UTF_8).size <= 8 * 1024)
            val json = JSONObject(raw)
            val keys = json.keys().asSequence().toSet()
            // The key set must match exactly, so an extra key or a missing key rejects the
            // envelope.
            require(
                keys == setOf(
                    "customToken",
                    "uid",
                    "deviceId",
                    "keyFingerprint",
                    "expiresAtMillis",
                ),
            )
            val token = json.getString("customToken")
            // The token must be three dot-separated base64url segments, 40 to 7000 characters
            // long.
            require(token.length in 40..7_000 && token.matches(Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")))
            val uid = json.getString("uid")
            val deviceId = json.getString("deviceId")
            require(uid.isNotBlank() && uid.length <= 128 && !uid.contains('/'))
            require(deviceId.matches(Regex("STV-[A-F0-9]{4}-[A-F0-9]{4}")))
            require(deviceId == expectedDeviceId)
            val expiresAt = json.getLong("expiresAtMillis")
            // Expiry must be later than now and at most 300000 ms after it, so with now=1000 only
            // values 1001 through 301000 pass.
            require(expiresAt > now && expiresAt <= now + 300_000)
            // The fingerprint is the lowercase hex SHA-256 of the Base64-decoded key bytes, and it
            // must equal keyFingerprint exactly.
            val fingerprint = MessageDigest.getInstance("SHA-256")
                .digest(Base64.getDecoder().decode(publicKey))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            require(json.getString("keyFingerprint") == fingerprint)
            return TrialBootstrapEnvelope(token, uid, deviceId)
        }
    }
}
