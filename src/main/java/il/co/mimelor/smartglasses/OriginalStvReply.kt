/*
 * Carries a reply's JSON data or error code; both default to null.
 */
package il.co.mimelor.smartglasses

import org.json.JSONObject

data class OriginalStvReply(
    val data: JSONObject? = null,
    val error: String? = null,
)
