/*
 * Checks that a cached ID token outlives now by more than 30 seconds and carries claims tied to
 * the device hash.
 */
@file:JvmName("SonioxStartupExperimentKt")

package il.co.mimelor.smartglasses

import java.util.Locale

internal fun canReuseOriginalIdToken(
  claims: Map<String, Any?>,
  deviceHash: String,
  expiresAtSeconds: Long,
  nowSeconds: Long
): Boolean = expiresAtSeconds - nowSeconds > 30 &&
  claims["stvOriginalHash"] == deviceHash &&
  claims["stvDeviceId"] == "STV-${
    deviceHash.take(8).uppercase(Locale.ROOT).let { "${it.take(4)}-${it.drop(4)}" }
  }"
