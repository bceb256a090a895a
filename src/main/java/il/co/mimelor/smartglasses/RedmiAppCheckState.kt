/*
 * Holds the single failure gate, so a block recorded by any identity request is seen by every
 * later one.
 */
package il.co.mimelor.smartglasses

internal object RedmiAppCheckState {
    // Shared for the lifetime of the process.
    val gate = AppCheckFailureGate()
}
