/*
 * Returns a yyyy-MM-dd expiry label. A present expiryDate wins and yields null if it is malformed.
 * Only a blank or literal "null" expiryDate falls back to a positive expiryMillis, formatted in
 * Israel time.
 */
package il.co.mimelor.smartglasses

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal fun licenseExpiryLabel(data: JSONObject): String? {
    val day = data.optString("expiryDate", "").trim()
    if (day.isNotEmpty() && day != "null")
        return day.takeIf { Regex("""\d{4}-\d{2}-\d{2}""").matches(it) }
    if (data.isNull("expiryMillis") || !data.has("expiryMillis")) return null
    val millis = data.optLong("expiryMillis", -1L)
    if (millis <= 0L) return null
    return SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Asia/Jerusalem")
    }.format(Date(millis))
}
