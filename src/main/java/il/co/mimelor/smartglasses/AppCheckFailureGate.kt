/*
 * One-way latch: after block(), blocked stays true for this instance on every thread.
 */
package il.co.mimelor.smartglasses

import java.util.concurrent.atomic.AtomicBoolean

class AppCheckFailureGate {
    private val failed = AtomicBoolean(false)
    val blocked: Boolean
        get() = failed.get()

    fun block() {
        failed.set(true)
    }
}
