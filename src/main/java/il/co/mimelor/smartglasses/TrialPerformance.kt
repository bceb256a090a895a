/*
 * Logs startup stage marks and named durations under the STV_LATENCY tag, using elapsedRealtime so
 * that changes to the wall clock do not skew the times.
 */
package il.co.mimelor.smartglasses

import android.os.SystemClock
import android.util.Log

internal object TrialPerformance {
    private val enabled = true
    private val trace = StartupLatency({ SystemClock.elapsedRealtime() }) { stage, elapsedMs ->
        if (enabled) Log.d("STV_LATENCY", "stage=${stage.name} elapsedMs=$elapsedMs")
    }

    fun start() { if (enabled) trace.start() }
    fun mark(stage: StartupStage) { if (enabled) trace.mark(stage) }
    fun now(): Long = if (enabled) SystemClock.elapsedRealtime() else 0L
    fun duration(metric: String, startedAt: Long) {
        if (!enabled) return
        val elapsed = now() - startedAt
        // A negative difference is not logged.
        if (elapsed >= 0) Log.d("STV_LATENCY", "metric=$metric durationMs=$elapsed")
    }
}
