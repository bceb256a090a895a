/*
 * Fetches a short license lease ahead of time so a later start can use it at once. prepare sends
 * status, then sends start only if status reports active for a signed-in user, and keeps the reply
 * as a PreparedStvLicense. Every state change reaches the single observer, and once preparation
 * ends it also resumes callers queued in awaitPreparation; takePrepared spends the lease once.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.firebase.auth.FirebaseAuth
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object OriginalStvWarmup {
    enum class State { IDLE, PREPARING, READY, NEEDS_START }

    private val handler = Handler(Looper.getMainLooper())
    private var observer: ((State) -> Unit)? = null
    private var state = State.IDLE
    private var prepared: PreparedStvLicense? = null
    private var presentedReady = false
    private var firstLaunch = true
    /**
     * Elapsed-realtime stamp of the last prepare that passed the guards, used for the 15-second
     * throttle.
     */
    private var lastAttemptAt: Long? = null
    /**
     * Ordered set, so resumes run in registration order and the same lambda instance is queued
     * only once.
     */
    private val waiting = linkedSetOf<() -> Unit>()

    private val expire = Runnable {
        // Once the lease is no longer valid, leaves READY so observers stop showing it as
        // available.
        if (state == State.READY && !hasPrepared()) publish(State.IDLE)
    }

    private fun uid(): String? = FirebaseAuth.getInstance().currentUser?.uid

    private fun hasPrepared(): Boolean {
        return prepared?.validFor(uid(), SystemClock.elapsedRealtime()) == true
    }

    fun observe(callback: (State) -> Unit) {
        observer = callback
        callback(state)
    }

    fun detach() {
        observer = null
    }

    fun preparing() = state == State.PREPARING
    /**
     * READY alone is not enough: the lease may lapse or the user may change before the expire
     * timer runs.
     */
    fun ready() = state == State.READY && hasPrepared()

    fun awaitPreparation(resume: () -> Unit): CancelTokenRequest? {
        if (!preparing()) return null
        waiting.add(resume)
        return CancelTokenRequest { waiting.remove(resume) }
    }

    fun takePrepared(currentUid: String?): Boolean {
        val consumed = prepared?.consume(currentUid, SystemClock.elapsedRealtime()) == true
        if (consumed) {
            prepared = null
            publish(State.IDLE)
        }
        return consumed
    }

    fun takeReadyHaptic(): Boolean {
        if (state != State.READY || presentedReady) return false
        presentedReady = true
        return true
    }

    fun prepare(context: Context) {
        if (preparing() || hasPrepared()) return
        val endpoint = BuildConfig.SONIOX_TOKEN_URL
            .toHttpUrlOrNull() ?: return
        if (!validSonioxEndpoint(endpoint)) return
        val now = SystemClock.elapsedRealtime()
        // A call within 15 seconds of the last attempt is dropped, even if that attempt failed.
        if (lastAttemptAt?.let { now - it < 15_000L } == true) return
        lastAttemptAt = now
        val app = context.applicationContext
        val client = OriginalStvClient(endpoint)
        val cold = firstLaunch
        firstLaunch = false
        val startedAt = TrialPerformance.now()
        publish(State.PREPARING)

        // A request that cannot be sent ends the preparation as not ready.
        fun respond(action: String, block: (OriginalStvReply) -> Unit) {
            try {
                client.request(app, action) { block(it) }
            } catch (_: Exception) {
                finish(cold, startedAt, false)
            }
        }

        respond("status") { status ->
            val startedUid = uid()
            val activeBeforeStart = status.data
                ?.optBoolean("active") == true && startedUid != null
            if (!activeBeforeStart) return@respond finish(cold, startedAt, false)
            val requestStartedAt = SystemClock.elapsedRealtime()
            respond("start") { reply ->
                val data = reply.data
                // The lease is kept only if the user who was signed in when status arrived is
                // still signed in.
                prepared = if (data?.optBoolean("active") == true && uid() == startedUid) {
                    // An owner reply with a null expiry means no server expiry, so the lease is
                    // the full 15 seconds; any other missing expiry becomes 0, which fromServer
                    // rejects.
                    val expiry = if (data.isNull("expiryMillis") && data.optString("kind") == "owner") null
                    else data.optLong("expiryMillis", 0L)
                    PreparedStvLicense.fromServer(
                        uid = startedUid!!,
                        requestAt = requestStartedAt,
                        serverNow = data.optLong("serverNowMillis"),
                        expiry = expiry,
                    )
                } else null
                finish(cold, startedAt, hasPrepared())
                if (state == State.READY) {
                    // Clears any pending timer so only one expiry check is scheduled, firing when
                    // validUntil is reached.
                    handler.removeCallbacks(expire)
                    prepared?.let { handler.postDelayed(expire, (it.validUntil - SystemClock.elapsedRealtime()).coerceAtLeast(0L)) }
                }
            }
        }
    }

    private fun finish(cold: Boolean, startedAt: Long, ready: Boolean) {
        TrialPerformance.duration(
            if (cold) "COLD_APP_PREPARATION" else "WARM_APP_PREPARATION",
            startedAt,
        )
        publish(if (ready) State.READY else State.NEEDS_START)
    }

    private fun publish(next: State) {
        state = next
        if (next == State.READY) presentedReady = false
        observer?.invoke(next)
        if (next != State.PREPARING) {
            // Copies and clears the set before running, so a resume that re-registers waits for
            // the next change instead of running now.
            val resumes = waiting.toList()
            waiting.clear()
            resumes.forEach { it() }
        }
    }
}
