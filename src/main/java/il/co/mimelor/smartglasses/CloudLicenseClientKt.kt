/*
 * Maps a license reply code to Hebrew message text, with one generic server-rejection message for
 * null and unknown codes.
 */
@file:JvmName("CloudLicenseClientKt")

package il.co.mimelor.smartglasses

/**
 * AUTH_REQUIRED and AUTH_INVALID share one message, and SERVER_REJECTED, INVALID_RESPONSE, null
 * and any unlisted code all get the same generic text, so a new code needs its own branch to get a
 * distinct message.
 */
fun licenseErrorMessage(code: String?) = when (code) {
    "LICENSE_CODE_INVALID" -> "קוד הרישיון שגוי או שאינו מתאים למכשיר הזה."
    "LICENSE_CODE_EXPIRED", "DEVICE_LICENSE_EXPIRED" -> "תוקף קוד הרישיון הסתיים. יש לבקש קוד חדש."
    "LICENSE_DEVICE_NOT_APPROVED", "IDENTITY_DENIED", "DEVICE_PROOF_INVALID" -> "המכשיר אינו מאושר לרישוי. פנה לתמיכה עם מזהה המכשיר."
    "AUTH_REQUIRED" -> "יש להכין מזהה למכשיר ולקבל אישור רישום מהתמיכה."
    "LICENSE_REVISION_CHANGED", "LICENSE_ACCESS_CHANGED" -> "הרישיון השתנה מאז יצירת הקוד. בקש קוד מעודכן מהתמיכה."
    "TLS_FAILURE" -> "אימות החיבור המאובטח נכשל. לא בוצעה הפעלה."
    "ACTIVATION_HISTORY_REVIEW_REQUIRED" -> "נמצאה היסטוריית שימוש. נדרשת בדיקת מנהל; תקופת הניסיון לא אופסה."
    "NOT_FOUND" -> "מסלול הרישוי אינו זמין בשרת. פנה לתמיכה."
    "AUTH_INVALID" -> "יש להכין מזהה למכשיר ולקבל אישור רישום מהתמיכה."
    "NETWORK_FAILURE" -> "לא ניתן להגיע לשרת הרישוי. בדוק חיבור ונסה שוב."
    "SERVER_REJECTED", "INVALID_RESPONSE", null -> "השרת לא אישר את הפעולה. לא בוצעה הפעלה מקומית."
    else -> "השרת לא אישר את הפעולה. לא בוצעה הפעלה מקומית."
}
