/*
 * Holds a validated update: version, HTTPS URL, expected SHA-256, size.
 */
package il.co.mimelor.smartglasses

import okhttp3.HttpUrl

internal data class MotherUpdate(
    val versionCode: Long,
    val url: HttpUrl,
    val sha256: String,
    val bytes: Long,
)
