/*
 * Groups an endpoint, identity provider and device proof as read-only properties.
 */
package il.co.mimelor.smartglasses

import okhttp3.HttpUrl

class ProxyAccess(
    val endpoint: HttpUrl,
    val identity: CloudIdentityProvider,
    val proof: DeviceProof
)
