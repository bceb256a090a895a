/*
 * Decides whether debug attestation replaces the normal one.
 */
package il.co.mimelor.smartglasses

/**
 * Local debug attestation applies only to debug builds that have a local trial
 * and no remote one. A trial cannot be both local and remote.
 */
fun useLocalDebugAttestation(
    debug: Boolean,
    localTrial: Boolean,
    remoteTrial: Boolean,
): Boolean {
    // Passing both trials throws IllegalArgumentException; (true, true, false) returns true.
    require(!localTrial || !remoteTrial)
    return debug && localTrial && !remoteTrial
}
