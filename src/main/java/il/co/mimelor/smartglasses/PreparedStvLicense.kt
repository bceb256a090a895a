/*
 * A one-use, user-bound lease on a license, valid until an elapsed-realtime deadline.
 */
package il.co.mimelor.smartglasses

class PreparedStvLicense(
    private val uid: String,
    val validUntil: Long,
) {
    private var used = false

    fun validFor(currentUid: String?, now: Long): Boolean {
        return !used && currentUid == uid && now < validUntil
    }

    fun consume(currentUid: String?, now: Long): Boolean {
        // Consumption succeeds only once; later calls return false even before the deadline.
        if (!validFor(currentUid, now)) return false
        used = true
        return true
    }

    companion object {
        /** Lasts at most 15 seconds and never past the server's expiry; null for an unusable reply. */
        fun fromServer(
            uid: String,
            requestAt: Long,
            serverNow: Long,
            expiry: Long?,
        ): PreparedStvLicense? {
            if (uid.isBlank() || serverNow <= 0L) return null
            if (expiry != null && expiry <= serverNow) return null
            // Server time sets only the length: serverNow 1000 and expiry 6000 give 5000, counted
            // from the local requestAt, so request latency shortens the lease.
            val lease = expiry?.let { (it - serverNow).coerceAtMost(15_000L) }
                ?: 15_000L
            return PreparedStvLicense(uid, requestAt + lease)
        }
    }
}
