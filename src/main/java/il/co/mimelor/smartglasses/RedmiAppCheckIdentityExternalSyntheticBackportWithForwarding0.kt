/*
 * Declares an empty internal class with no members or behavior.
 */
package il.co.mimelor.smartglasses

internal class RedmiAppCheckIdentityExternalSyntheticBackportWithForwarding0
