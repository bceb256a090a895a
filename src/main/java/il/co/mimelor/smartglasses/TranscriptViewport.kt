/*
 * Holds a single follow-live flag that scrolling code switches off with beginReading and back on
 * by explicit or bottom-reached return.
 */
package il.co.mimelor.smartglasses

/** Tracks whether the transcript follows live text or the user is reading older text. */
class TranscriptViewport {
    var followsLive: Boolean = true
        private set

    fun beginReading() { followsLive = false }
    fun returnToLive() { followsLive = true }

    /** Re-enables live following only when the viewport has reached the bottom-most text. */
    fun resumeAtBottom(
        distanceToBottom: Int,
        tolerance: Int,
    ): Boolean {
        // Negative tolerance counts as 0. With distance 3 and tolerance 2 it returns false; with
        // distance 2 it turns following on. It returns false if following was already on.
        if (followsLive || distanceToBottom > tolerance.coerceAtLeast(0)) {
            return false
        }
        followsLive = true
        return true
    }
}
