/*
 * Carries parsed reply data or an error message; both may be null.
 */
package il.co.mimelor.smartglasses

import org.json.JSONObject

internal data class LicenseReply(val data: JSONObject? = null, val error: String? = null)
