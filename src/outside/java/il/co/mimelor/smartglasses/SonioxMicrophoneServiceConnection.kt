/*
 * Wraps a SonioxTokenProviderSetup as a no-argument function that calls its proxyAccess() on every
 * invoke, so callers fetch a ProxyAccess lazily.
 */
package il.co.mimelor.smartglasses

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class SonioxMicrophoneServiceConnection(
  receiver: SonioxTokenProviderSetup
) : FunctionReferenceImpl(
    0,
    receiver,
    SonioxTokenProviderSetup::class.java,
    "proxyAccess",
    "proxyAccess()Lil/co/mimelor/smartglasses/ProxyAccess;",
    0
  ),
  Function0<ProxyAccess> {
  override fun invoke(): ProxyAccess = (receiver as SonioxTokenProviderSetup).proxyAccess()
}
