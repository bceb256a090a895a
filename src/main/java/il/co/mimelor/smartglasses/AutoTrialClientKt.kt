/*
 * Maps auto-trial error codes to Hebrew messages for the user. Several codes share one message:
 * the four auth and identity codes, the two capacity codes and the two pilot-window codes. Any
 * other code, such as NETWORK_FAILURE or AUTO_TRIAL_UNAVAILABLE, gets a generic message with the
 * code embedded in parentheses.
 */
@file:JvmName("AutoTrialClientKt")

package il.co.mimelor.smartglasses

fun autoTrialErrorMessage(code: String): String = when (code) {
    "DEVICE_LICENSE_EXPIRED" -> "חמשת ימי הניסיון הסתיימו. התקנה מחדש אינה מתחילה ניסיון חדש."
    "PRIVATE_DEVICE_NOT_APPROVED" -> "מכשיר הפיתוח האישי טרם אושר."
    "PILOT_CAPACITY_APPROVAL_REQUIRED" -> "כל מקומות הניסוי תפוסים. פנה לבעל הניסוי."
    "PILOT_CAPACITY_REACHED" -> "כל מקומות הניסוי תפוסים. פנה לבעל הניסוי."
    "PILOT_EXPIRING" -> "חלון הניסוי אינו מאפשר כרגע ניסיון מלא. פנה לבעל הניסוי."
    "PILOT_NOT_ACTIVE" -> "חלון הניסוי אינו מאפשר כרגע ניסיון מלא. פנה לבעל הניסוי."
    "AUTH_UNAVAILABLE" -> "אימות האפליקציה לא הושלם. בדוק חיבור ונסה שוב."
    "AUTH_REQUIRED" -> "אימות האפליקציה לא הושלם. בדוק חיבור ונסה שוב."
    "AUTH_INVALID" -> "אימות האפליקציה לא הושלם. בדוק חיבור ונסה שוב."
    "IDENTITY_UNAVAILABLE" -> "אימות האפליקציה לא הושלם. בדוק חיבור ונסה שוב."
    else -> "הניסיון האוטומטי לא התחיל ($code). בדוק חיבור או פנה לתמיכה."
}
