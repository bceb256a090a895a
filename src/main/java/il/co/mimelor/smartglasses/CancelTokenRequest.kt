/*
 * Single-method handle for cancelling pending work, so it can be written as a lambda.
 */
package il.co.mimelor.smartglasses

fun interface CancelTokenRequest {
    fun cancel()
}
