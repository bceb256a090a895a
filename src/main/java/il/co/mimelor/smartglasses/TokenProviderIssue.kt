/*
 * Lists token-request failure reasons, each with its Hebrew user-facing message, and
 * TokenResult.Failure pairs one of them with a retry flag.
 */
package il.co.mimelor.smartglasses

/** A token request failure reason with its user-facing message. */
enum class TokenProviderIssue(val message: String) {
    /**
     * Its message tells the user that automatic connection attempts have stopped and asks them to
     * contact support before trying again.
     */
    APP_CHECK_FAILED(
        "אימות Firebase App Check נכשל. ניסיונות החיבור האוטומטיים נעצרו. " +
            "אין לבצע ניסיונות חוזרים; פנה לתמיכה לפני ניסיון נוסף.",
    ),
    /**
     * Activation must come before the first transcription, and the trial has not started yet.
     */
    ACTIVATION_REQUIRED(
        "המכשיר אושר. יש להפעיל קוד STV6 לפני התמלול הראשון; תקופת הניסיון טרם התחילה.",
    ),
    /**
     * Its message says a new connection needs approved trial balance on the server, not a new
     * device code.
     */
    TRIAL_COMPLETED("ניסיון הפיילוט כבר נוצל. חיבור חדש מחייב יתרת ניסיון מאושרת בשרת; אין צורך בקוד מכשיר חדש."),
    AUTH_REQUIRED("זהות הניסוי אינה תקפה. נדרשת כניסה מחדש לחשבון שאושר מראש."),
    NETWORK_UNREACHABLE("אין חיבור לשרת ההרשאות. בדוק חיבור לאינטרנט."),
    TOKEN_QUOTA_EXHAUSTED("מכסת השימוש הסתיימה. פנה למנהל השירות."),
    ISSUER_EXPIRED("תוקף ההרשאה הסתיים."),
    ENDPOINT_REJECTED("שרת ההרשאות דחה את הבקשה."),
    SESSION_ENDED("הסשן הסתיים. נדרשת הרשאה חדשה."),
    TLS_FAILED("אימות HTTPS נכשל. אין לבטל אימות תעודה או שם שרת."),
    SERVICE_ERROR("שירות ההרשאות אינו זמין כעת."),
    INVALID_RESPONSE("התקבלה תשובה לא תקינה משרת ההרשאות."),
}
