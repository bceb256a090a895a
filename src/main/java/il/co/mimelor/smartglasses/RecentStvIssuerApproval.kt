/*
 * Keeps one user id with an expiry; a match needs the same id before that expiry.
 */
package il.co.mimelor.smartglasses

/** Process-local approval for one user id that stays valid for a short time. */
object RecentStvIssuerApproval {
    private var uid: String? = null
    private var validUntil = 0L

    @Synchronized
    fun remember(currentUid: String, now: Long, sessionMillis: Long) {
        uid = currentUid
        // The session length is clamped to 0..300,000 and then 30,000 is added, so 600,000 gives
        // now + 330,000.
        validUntil = now + sessionMillis.coerceIn(0, 300_000) + 30_000
    }

    @Synchronized
    fun matches(currentUid: String?, now: Long): Boolean =
        currentUid != null && currentUid == uid && now < validUntil

    @Synchronized
    fun forget(currentUid: String?) {
        if (uid == currentUid) {
            uid = null
            validUntil = 0
        }
    }
}
