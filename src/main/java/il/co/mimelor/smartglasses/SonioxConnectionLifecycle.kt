/*
 * Drives a Soniox connection through a sequence of steps: fetch a temporary token, open a socket
 * with it, and on failure wait with backoff and start over. Every step bumps a generation counter.
 * Timers, token callbacks and socket events carry the value they started with and are ignored once
 * it is stale, so late results from cancelled work cannot change state. All mutation happens under
 * the instance lock. Once counted retries run out, it stops and restarts itself after 30 s or on
 * networkRestored; close cancels everything.
 */
package il.co.mimelor.smartglasses

internal class SonioxConnectionLifecycle(
    private val provider: TemporaryTokenProvider,
    private val nowMillis: () -> Long,
    private val schedule: (Long, () -> Unit) -> CancelTokenRequest,
    private val openSocket: (TemporarySonioxToken, Long) -> CancelTokenRequest,
    private val onStopped: (String) -> Unit,
    private val maxRetries: Int = 5,
    private val onIssue: (TokenProviderIssue) -> Unit = {},
    private val onReconnecting: () -> Unit = {},
    private val onServerWait: (Long) -> Unit = {}
) {
    private enum class State { STOPPED, FETCHING, CONNECTING, OPEN, WAITING, FAILED }

    private var state = State.STOPPED
    // Bumped by every fetch, retry, stop and close; any holder of an older value is stale.
    private var generation = 0L
    // Counted failures since start or the last authentication; this is also the backoff exponent.
    private var retries = 0
    private var tokenRequest: CancelTokenRequest? = null
    private var tokenTimeout: CancelTokenRequest? = null
    private var socket: CancelTokenRequest? = null
    private var retryTask: CancelTokenRequest? = null
    private var sessionTimeout: CancelTokenRequest? = null
    private var connectionExpiresAt = 0L
    private var sessionDurationMillis: Long? = null
    private var lastIssue: TokenProviderIssue? = null
    // Set only when retries are exhausted; only then can recoverDue or networkRestored restart
    // from FAILED.
    private var networkRecoverable = false
    private var recoveryTask: CancelTokenRequest? = null

    @Synchronized
    fun start() {
        if (state != State.STOPPED) return
        retries = 0
        lastIssue = null
        fetchToken()
    }

    // Every caller already holds the lock.
    private fun fetchToken() {
        state = State.FETCHING
        val attempt = ++generation
        tokenTimeout = schedule(75_000) { tokenTimedOut(attempt) }
        try {
            val request = provider.requestToken { result -> tokenReceived(attempt, result) }
            // Because the lock is reentrant, the provider may answer before requestToken returns
            // and move state on. The returned handle is then stale and is cancelled.
            if (generation == attempt && state == State.FETCHING) {
                tokenRequest = request
            } else {
                request.cancel()
            }
        } catch (_: Exception) {
            if (generation == attempt && state == State.FETCHING) retry()
        }
    }

    @Synchronized
    private fun tokenReceived(attempt: Long, result: TokenResult) {
        if (generation != attempt || state != State.FETCHING) return
        tokenTimeout?.cancel()
        tokenTimeout = null
        tokenRequest = null
        when (result) {
            is TokenResult.Success -> {
                lastIssue = null
                val token = result.token
                // A blank token, or one expiring within 5 s, counts as a failed attempt.
                if (token.value.isBlank() || token.expiresAtMillis <= nowMillis() + 5_000L) {
                    retry()
                    return
                }
                state = State.CONNECTING
                connectionExpiresAt = token.expiresAtMillis
                sessionDurationMillis = token.maxSessionDurationMillis
                // A session limit must be between 1 s and 20 min; null means no limit timer is
                // armed.
                if (sessionDurationMillis != null && sessionDurationMillis !in 1_000L..1_200_000L) {
                    stopWithError("מגבלת סשן לא תקינה משרת ההרשאות")
                    return
                }
                try {
                    val opening = openSocket(token, attempt)
                    // The socket may already report back before openSocket returns, leaving this
                    // handle stale.
                    if (!isCurrent(attempt)) opening.cancel()
                    else socket = opening
                } catch (_: Exception) {
                    if (isCurrent(attempt)) retry()
                }
            }
            TokenResult.RetryableFailure -> retry()
            is TokenResult.RetryAfter -> {
                // Server-requested waits do not count toward maxRetries. The delay is max(1 s,
                // server delay).
                retry(result.delayMillis, countFailure = false)
                onServerWait(result.delayMillis)
            }
            TokenResult.Unavailable -> stopWithError("לא הוגדר ספק מפתחות זמניים מורשה")
            is TokenResult.Failure -> {
                lastIssue = result.issue
                if (result.retryable) retry() else stopWithError(result.issue.message)
            }
        }
    }

    private fun tokenTimedOut(attempt: Long) = synchronized(this) {
        if (generation != attempt || state != State.FETCHING) return@synchronized
        retry()
    }
    @Synchronized fun isCurrent(attempt: Long) =
        generation == attempt && (state == State.CONNECTING || state == State.OPEN)
    // Called when the socket opens, and returns true only if it should continue. If the token
    // expires within 5 s, it retries instead. Otherwise it arms the session limit, which forces a
    // retryable disconnect.
    fun opened(attempt: Long): Boolean = synchronized(this) {
        if (generation != attempt || state != State.CONNECTING) return false
        if (connectionExpiresAt <= nowMillis() + 5_000L) {
            retry()
            return false
        }
        state = State.OPEN
        sessionDurationMillis?.let { duration ->
            val limit = schedule(duration) { disconnected(attempt) }
            if (isCurrent(attempt)) sessionTimeout = limit else limit.cancel()
        }
        true
    }

    @Synchronized
    fun authenticated(attempt: Long) {
        // Backoff resets only after authentication, so a socket that opens and then fails still
        // counts.
        if (generation == attempt && state == State.OPEN) retries = 0
    }
    fun disconnected(attempt: Long, retryable: Boolean = true) = synchronized(this) {
        if (!isCurrent(attempt)) return@synchronized
        if (retryable) retry() else stopWithError(
            "חיבור Soniox נעצר; נדרש לבדוק הרשאה או מגבלת שימוש"
        )
    }

    fun transportChanged() = synchronized(this) {
        // A live or pending socket is replaced after 1 s without counting a failure. In any other
        // state, this only acts as recovery from FAILED.
        if (state == State.OPEN || state == State.CONNECTING) retry(countFailure = false)
        else networkRestored()
    }
    fun connectionFailure(
        attempt: Long,
        issue: TokenProviderIssue,
        retryable: Boolean = false
    ) = synchronized(this) {
        if (!isCurrent(attempt)) return@synchronized
        lastIssue = issue
        if (retryable) retry() else stopWithError(issue.message)
    }

    fun deferred(attempt: Long, delayMillis: Long) = synchronized(this) {
        if (!isCurrent(attempt)) return@synchronized
        // A delay outside 1 s to 24 h is treated as an invalid response and stops without retry.
        if (delayMillis !in 1_000L..86_400_000L) {
            connectionFailure(attempt, TokenProviderIssue.INVALID_RESPONSE)
        } else {
            retry(delayMillis, countFailure = false)
        }
    }
    // The generation bump makes every outstanding callback stale before pending work is cancelled.
    private fun retry(minimumDelayMillis: Long = 0, countFailure: Boolean = true) {
        state = State.WAITING
        val attempt = ++generation
        sessionTimeout?.cancel()
        sessionTimeout = null
        onReconnecting()
        tokenTimeout?.cancel()
        tokenTimeout = null
        tokenRequest?.cancel()
        tokenRequest = null
        socket?.cancel()
        socket = null
        if (countFailure && retries >= maxRetries) {
            networkRecoverable = true
            stopWithError(lastIssue?.message ?: "ניסיונות החיבור ל־Soniox מוצו", notifyIssue = false)
            // onStopped may re-enter and call close, which clears the flag and leaves FAILED. In
            // that case no recovery timer is armed.
            if (networkRecoverable && state == State.FAILED) {
                // This is the generation that stopWithError just set, so any later step
                // invalidates the recovery.
                val expected = generation
                recoveryTask = schedule(30_000) { recoverDue(expected) }
            }
            return
        }
        // Counted retries 0 to 4 wait 1, 2, 4, 8 and 15 s, since 16 s is capped at 15 s. Uncounted
        // retries wait 1 s.
        val calculatedDelay = if (countFailure) minOf(1_000L shl retries++, 15_000L) else 1_000L
        val delay = maxOf(calculatedDelay, minimumDelayMillis)
        val scheduled = schedule(delay) {
            synchronized(this) {
                if (generation != attempt || state != State.WAITING) return@synchronized
                retryTask = null
                fetchToken()
            }
        }
        // Same staleness check as in fetchToken, in case scheduling ran something synchronously.
        if (generation == attempt && state == State.WAITING) retryTask = scheduled else scheduled.cancel()
    }

    // Caller holds the lock. It reports lastIssue through onIssue unless suppressed, then calls
    // onStopped.
    private fun stopWithError(message: String, notifyIssue: Boolean = true) {
        state = State.FAILED
        generation++
        sessionTimeout?.cancel()
        sessionTimeout = null
        tokenTimeout?.cancel()
        tokenTimeout = null
        tokenRequest?.cancel()
        tokenRequest = null
        retryTask?.cancel()
        retryTask = null
        socket?.cancel()
        socket = null
        if (notifyIssue) lastIssue?.let(onIssue)
        onStopped(message)
    }

    @Synchronized
    private fun recoverDue(expected: Long) {
        if (generation != expected || state != State.FAILED || !networkRecoverable) return
        recoveryTask = null
        networkRestored()
    }

    @Synchronized
    fun networkRestored() {
        if (state != State.FAILED || !networkRecoverable) return
        networkRecoverable = false
        recoveryTask?.cancel()
        recoveryTask = null
        // Resetting to STOPPED lets start pass its guard. Retries and lastIssue start fresh.
        state = State.STOPPED
        start()
    }
    @Synchronized
    fun close(cancelSocket: Boolean = true) {
        state = State.STOPPED
        networkRecoverable = false
        recoveryTask?.cancel()
        recoveryTask = null
        generation++
        sessionTimeout?.cancel()
        sessionTimeout = null
        tokenTimeout?.cancel()
        tokenTimeout = null
        tokenRequest?.cancel()
        tokenRequest = null
        retryTask?.cancel()
        retryTask = null
        if (cancelSocket) socket?.cancel()
        socket = null
    }
}
