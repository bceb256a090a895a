/*
 * Drives SonioxConnectionLifecycle with a frozen clock and fake collaborators. The provider
 * answers at once from a queue of TokenResults, and schedule records each delay and action so the
 * test can fire them by hand. openSocket and the stop and issue callbacks log what they receive.
 * Each test must queue a result before every token request, since removeFirst throws on an empty
 * queue.
 */
package il.co.mimelor.smartglasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionLifecycleTest {
    private var now = 1_000_000L
    private val timers = mutableListOf<Pair<Long, () -> Unit>>()
    private val results = ArrayDeque<TokenResult>()
    private val opened = mutableListOf<Long>()
    private val stopped = mutableListOf<String>()
    private val issues = mutableListOf<TokenProviderIssue>()

    private val lifecycle = SonioxConnectionLifecycle(
        provider = { callback -> callback(results.removeFirst()); CancelTokenRequest {} },
        nowMillis = { now },
        schedule = { delay, action -> val timer = delay to action; timers += timer; CancelTokenRequest { timers -= timer } },
        openSocket = { _, attempt -> opened += attempt; CancelTokenRequest {} },
        onStopped = { stopped += it },
        onIssue = { issues += it },
    )

    /**
     * Leaves out timers with a 75 000 ms delay, so assertions see only the other scheduled delays.
     */
    private fun retryDelays() = timers.map { it.first }.filter { it != 75_000L }
    /**
     * Runs the first pending timer with that delay and removes it, as a timer is used up once it
     * fires.
     */
    private fun fire(delay: Long) = timers.first { it.first == delay }.also { timers -= it }.second()
    private fun token(expiresIn: Long, session: Long? = null) =
        TokenResult.Success(TemporarySonioxToken("tok", now + expiresIn, session))

    @Test
    fun failuresBackOffThenStopAndRecoverLater() {
        // Six failures: one from start and one from each of the five fired retries; after the last
        // one the lifecycle stops once and leaves a 30 000 ms timer.
        repeat(6) { results += TokenResult.RetryableFailure }
        lifecycle.start()
        val delays = mutableListOf<Long>()
        for (expected in listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L)) {
            delays += retryDelays().single()
            fire(expected)
        }
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L), delays)
        assertEquals(1, stopped.size)
        assertEquals(listOf(30_000L), retryDelays())
        assertTrue(issues.isEmpty())
    }

    @Test
    fun expiringTokensAndBadSessionLimitsNeverOpen() {
        // A token with only 4 000 ms left is not used: no socket opens and a 1 000 ms retry is
        // scheduled instead.
        results += token(4_000)
        lifecycle.start()
        assertTrue(opened.isEmpty())
        assertEquals(listOf(1_000L), retryDelays())
        results += token(60_000, session = 500)
        fire(1_000)
        assertTrue(opened.isEmpty())
        assertEquals(listOf("מגבלת סשן לא תקינה משרת ההרשאות"), stopped)
    }

    @Test
    fun sessionLimitForcesAFreshToken() {
        results += token(60_000, session = 60_000)
        lifecycle.start()
        assertTrue(lifecycle.opened(opened.single()))
        results += token(60_000, session = 60_000)
        fire(60_000)
        fire(1_000)
        assertEquals(2, opened.size)
    }

    @Test
    fun refusalsStopWithTheirIssueAndNoRetry() {
        results += TokenResult.Failure(TokenProviderIssue.ACTIVATION_REQUIRED)
        lifecycle.start()
        assertEquals(listOf(TokenProviderIssue.ACTIVATION_REQUIRED), issues)
        assertEquals(listOf(TokenProviderIssue.ACTIVATION_REQUIRED.message), stopped)
        assertTrue(retryDelays().isEmpty())
    }
}
