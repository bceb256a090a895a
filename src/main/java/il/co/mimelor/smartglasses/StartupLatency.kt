/*
 * Reports how many milliseconds after the latest start() each startup stage was first reached.
 * start() clears the seen stages and marks MIC_TAP at zero.
 */
package il.co.mimelor.smartglasses

import kotlin.ranges.coerceAtLeast

internal class StartupLatency(private val now: () -> Long, private val emit: (StartupStage, Long) -> Unit) {
    private var started: Long? = null
    private val seen = mutableSetOf<StartupStage>()

    @Synchronized fun start() { started = now(); seen.clear(); mark(StartupStage.MIC_TAP) }

    @Synchronized fun mark(stage: StartupStage) {
        // Marks made before any start() are dropped. A clock that goes backwards is clamped to 0.
        val originTime = started ?: return
        if (seen.add(stage)) emit(stage, (now() - originTime).coerceAtLeast(0))
    }
}
