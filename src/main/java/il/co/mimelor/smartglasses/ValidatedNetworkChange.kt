/*
 * Result of reporting a validated network: the first one seen, the same as current, or a
 * replacement.
 */
package il.co.mimelor.smartglasses

internal enum class ValidatedNetworkChange { FIRST, UNCHANGED, REPLACED }
