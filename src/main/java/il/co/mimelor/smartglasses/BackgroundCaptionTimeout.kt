/*
 * The first hide starts a 210,000 ms deadline and later calls do not extend it; remaining never
 * goes below zero, and clear resets it.
 */
package il.co.mimelor.smartglasses

class BackgroundCaptionTimeout {
    private var deadline: Long? = null

    fun hide(now: Long) {
        if (deadline == null) {
            deadline = now + 210_000L
        }
    }

    fun remaining(now: Long): Long? =
        deadline?.minus(now)?.coerceAtLeast(0)

    fun clear() {
        deadline = null
    }
}
