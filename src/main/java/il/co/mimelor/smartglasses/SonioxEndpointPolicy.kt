/*
 * Decides whether a configured token issuer URL may be used, and turns an accepted issuer URL into
 * its sibling API routes. validSonioxEndpoint checks the scheme, host, port and path, and rejects
 * any query, fragment or user info; in remote-trial mode it also requires the host to pass
 * validRemoteTrialHost. sonioxIssuerRoute accepts only URLs that pass that check, then swaps the
 * trailing token path for one of a fixed set of routes.
 */
package il.co.mimelor.smartglasses

import okhttp3.HttpUrl

/**
 * Accepts only token issuer endpoints: HTTPS (or the local trial server on 127.0.0.1:8080),
 * one of the known token paths, and no query, fragment or credentials.
 */
fun validSonioxEndpoint(
    endpoint: HttpUrl,
    localTrial: Boolean = false,
    remoteTrial: Boolean = false,
): Boolean =
    (!remoteTrial || endpoint.validRemoteTrialHost()) &&
        (
            endpoint.isHttps ||
                localTrial &&
                endpoint.scheme == "http" &&
                endpoint.host == "127.0.0.1" &&
                endpoint.port == 8080
            ) &&
        (
            endpoint.encodedPath == "/v1/token" ||
                endpoint.isHttps && endpoint.encodedPath == "/sonioxToken/v1/token" ||
                endpoint.isHttps &&
                endpoint.toString() ==
                "https://token-issuer.example/motherCommercialToken/v1/token" &&
                endpoint.encodedPath == "/motherCommercialToken/v1/token"
            ) &&
        endpoint.query == null &&
        endpoint.fragment == null &&
        endpoint.username.isEmpty() &&
        endpoint.password.isEmpty()

/** Replaces the trailing token path of a valid endpoint with one of the allowed issuer routes. */
fun sonioxIssuerRoute(endpoint: HttpUrl, route: String): HttpUrl {
    // It is called with the default flags, so the local http trial URL fails here and only HTTPS
    // endpoints reach the rewrite; a failed require throws IllegalArgumentException.
    require(validSonioxEndpoint(endpoint))
    require(
        route in listOf(
            "/v1/challenge",
            "/v1/token",
            "/v1/enroll",
            "/v1/status",
            "/v1/cancel",
            "/v1/license/challenge",
            "/v1/license/status",
            "/v1/license/redeem",
            "/v1/auto-trial",
            "/v1/stv/start",
            "/v1/stv/status",
            "/v1/stv/activate",
            "/v1/stv/token",
            "/v1/stv/pilot-ready",
            "/v1/stv/pilot-token",
        ),
    )
    // Only the trailing "/v1/token" is cut, so any prefix survives: "/sonioxToken/v1/token" with
    // route "/v1/status" becomes "/sonioxToken/v1/status".
    return endpoint.newBuilder()
        .encodedPath(endpoint.encodedPath.removeSuffix("/v1/token") + route)
        .build()
}

private val hostname: Regex =
    Regex("(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,63}")

/**
 * Matches a listed name either alone or after a dot, so "a.internal" matches but "notinternal.com"
 * does not.
 */
private val nonPublicHostname: Regex =
    Regex("(?:.*\\.)?(?:localhost|local|internal|trycloudflare\\.com)")

/**
 * An https URL with no explicit port reports 443, so this passes with the default port or an
 * explicit :443.
 */
private fun HttpUrl.validRemoteTrialHost(): Boolean =
    isHttps &&
        port == 443 &&
        host.matches(hostname) &&
        !host.matches(nonPublicHostname)
