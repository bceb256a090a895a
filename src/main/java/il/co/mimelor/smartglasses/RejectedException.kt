/*
 * Carries a server error code from post to runFlow's LicenseReply.
 */
package il.co.mimelor.smartglasses

class RejectedException(val code: String) : Exception()
