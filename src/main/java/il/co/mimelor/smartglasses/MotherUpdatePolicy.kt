/*
 * Checks an update feed document and returns a MotherUpdate only when it offers a newer,
 * well-formed APK on the fixed HTTPS host and path.
 */
package il.co.mimelor.smartglasses

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

const val MOTHER_FEED = "https://updates.example/updates/mother/stable.json"
const val MOTHER_PACKAGE = "il.co.mimelor.smartglasses"
const val MOTHER_SIGNER = "cd77ab5fbc82925220f6b134dae7659f51761e254205804fc58ec19c1b0aebbd"
/**
 * 256 MiB, which is 268435456 bytes.
 */
const val MAX_MOTHER_APK_BYTES = 256L * 1024 * 1024

internal fun parseMotherUpdate(json: String, installedVersion: Long): MotherUpdate? {
    val root = JSONObject(json)
    require(root.getInt("schema") == 1 && root.getString("packageName") == MOTHER_PACKAGE)
    val version = root.getLong("versionCode")
    require(version in 1..Int.MAX_VALUE.toLong())
    // An offer that is not newer gives null, while malformed input throws.
    if (version <= installedVersion) return null
    val url = requireNotNull(root.getString("apkUrl").toHttpUrlOrNull())
    require(url.isHttps && url.host == "updates.example" && url.port == 443)
    require(
        url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null,
    )
    // The path must name the same version; for example, versionCode 70 requires
    // /updates/mother/Mother-70.apk.
    require(url.encodedPath == "/updates/mother/Mother-$version.apk")
    val digest = root.getString("sha256")
    val bytes = root.getLong("bytes")
    // The digest must be 64 lowercase hex characters.
    require(digest.matches(Regex("[0-9a-f]{64}")) && bytes in 1..MAX_MOTHER_APK_BYTES)
    return MotherUpdate(version, url, digest, bytes)
}
