/*
 * Holds the current validated network and reports each validation as first, repeat or replacement;
 * only losing the current network clears it.
 */
package il.co.mimelor.smartglasses

/**
 * Tracks the network currently carrying the stream. A newly validated network
 * replaces that binding.
 * Losing a network that is not carrying the stream is ignored.
 */
internal class ValidatedNetworkTracker<T : Any> {
    /**
     * Volatile so that reads of current outside the synchronized methods see the latest value.
     */
    @Volatile
    var current: T? = null
        private set

    /**
     * This flag stays true after lost, so the next validation after a loss reports REPLACED, not
     * FIRST.
     */
    private var seenNetwork = false

    @Synchronized
    fun validated(network: T): ValidatedNetworkChange {
        if (network == current) return ValidatedNetworkChange.UNCHANGED
        current = network
        val change = when {
            seenNetwork -> ValidatedNetworkChange.REPLACED
            else -> ValidatedNetworkChange.FIRST
        }
        seenNetwork = true
        return change
    }

    @Synchronized
    fun lost(network: T): Boolean {
        if (network != current) return false
        current = null
        return true
    }
}
