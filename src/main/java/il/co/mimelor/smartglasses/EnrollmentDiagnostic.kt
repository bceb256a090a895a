/*
 * Holds where enrollment stopped: stage, code, optional status and TLS detail.
 */
package il.co.mimelor.smartglasses

internal data class EnrollmentDiagnostic(
    val stage: String,
    val status: Int? = null,
    val code: String,
    val tls: String? = null
)
