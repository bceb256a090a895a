/*
 * Turns an enrollment failure code into a Hebrew message for the user. Related codes share one
 * text, and APP_CHECK_FAILED reuses the message of TokenProviderIssue.APP_CHECK_FAILED.
 */
package il.co.mimelor.smartglasses

/**
 * Matching is exact and case-sensitive. A null code or any code not listed falls to the generic
 * message in the else branch, so "tls_failure" gets that text and not the TLS one.
 */
internal fun enrollmentFailureMessage(code: String?): String = when (code) {
    "TLS_FAILURE" ->
        "אימות תעודת החיבור המאובטח נכשל. בדוק תאריך, רשת ותעודת שרת."

    "APP_CHECK_FAILED" ->
        TokenProviderIssue.APP_CHECK_FAILED.message

    "AUTH_INVALID" ->
        "אימות זהות האפליקציה לא הושלם. יש לבדוק את רישום האפליקציה ואימות App Check."

    "AUTH_REQUIRED", "IDENTITY_UNAVAILABLE" ->
        "אימות זהות האפליקציה לא הושלם. יש לבדוק את רישום האפליקציה ואימות App Check."

    "LICENSE_DENIED" -> "הרישיון או תקופת הניסיון אינם מאושרים או שפג תוקפם. יש לבדוק את האישור בשרת."
    "DEVICE_ENTITLEMENT_REQUIRED" -> "הרישיון או תקופת הניסיון אינם מאושרים או שפג תוקפם. יש לבדוק את האישור בשרת."
    "DEVICE_LICENSE_EXPIRED" -> "הרישיון או תקופת הניסיון אינם מאושרים או שפג תוקפם. יש לבדוק את האישור בשרת."
    "IDENTITY_DENIED" ->
        "זהות חבילת הניסוי טרם אושרה בשרת. נדרש אישור מנהל למזהה המכשיר ולחשבון הנוכחיים."
    "ENROLLMENT_REQUIRED", "ENROLLMENT_LOCKED", "DEVICE_BINDING_MISMATCH" ->
        "מפתח המכשיר או הרישום של חבילת הניסוי אינם מאושרים. נדרש אימות ואישור מנהל."

    "DEVICE_TRIAL_NOT_STARTED" ->
        "הרישיון או תקופת הניסיון אינם מאושרים או שפג תוקפם. יש לבדוק את האישור בשרת."

    "NETWORK_FAILURE" -> "לא ניתן להתחבר לשרת הרישום. בדוק את חיבור האינטרנט ונסה שוב."

    else -> "הרישום לא הושלם. בדוק את זמינות השירות ואישור המכשיר בשרת."
}
