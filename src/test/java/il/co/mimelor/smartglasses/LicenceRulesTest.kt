/*
 * Checks the licence-issuer helpers without Android. The tests cover which token endpoints are
 * allowed and how other issuer routes are built from one. They also cover how denial codes map to
 * TokenProviderIssue values, how an expiry label is read from the issuer's JSON, and the exact
 * text of the proof message.
 */
package il.co.mimelor.smartglasses

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceRulesTest {
    @Test
    fun issuerEndpointAllowListAndRoutes() {
        assertTrue(validSonioxEndpoint(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl()))
        assertTrue(validSonioxEndpoint("https://issuer.test:8443/sonioxToken/v1/token".toHttpUrl()))
        assertFalse(validSonioxEndpoint("https://functions.example/motherCommercialToken/v1/token".toHttpUrl()))
        assertFalse(validSonioxEndpoint("http://issuer.test/v1/token".toHttpUrl()))
        // Plain HTTP, a query string and embedded user info each make an endpoint invalid; plain
        // HTTP does pass with localTrial for a loopback address.
        assertFalse(validSonioxEndpoint("https://issuer.test/v1/token?x=1".toHttpUrl()))
        assertFalse(validSonioxEndpoint("https://u:p@issuer.test/v1/token".toHttpUrl()))
        assertTrue(validSonioxEndpoint("http://127.0.0.1:8080/v1/token".toHttpUrl(), localTrial = true))
        assertFalse(validSonioxEndpoint("https://a.internal/v1/token".toHttpUrl(), remoteTrial = true))
        // The route replaces the trailing /v1/token and keeps the scheme, host and path prefix of
        // the build's endpoint.
        assertEquals(
            "https://token-issuer.example/motherCommercialToken/v1/stv/status",
            sonioxIssuerRoute(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl(), "/v1/stv/status").toString(),
        )
        // An unlisted route throws, and so does /v1/stv/token when the endpoint is a loopback
        // address.
        assertThrows(IllegalArgumentException::class.java) {
            sonioxIssuerRoute(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl(), "/v1/admin")
        }
        assertThrows(IllegalArgumentException::class.java) {
            sonioxIssuerRoute("http://127.0.0.1:8080/v1/token".toHttpUrl(), "/v1/stv/token")
        }
    }

    @Test
    fun issuerDenialsMapToIssues() {
        assertEquals(TokenProviderIssue.ACTIVATION_REQUIRED, issuerDenialIssue("LICENSE_ACTIVATION_REQUIRED"))
        assertEquals(TokenProviderIssue.ISSUER_EXPIRED, issuerDenialIssue("LICENSE_EXPIRING"))
        assertEquals(TokenProviderIssue.TOKEN_QUOTA_EXHAUSTED, issuerDenialIssue("PILOT_BALANCE_LOW"))
        assertEquals(TokenProviderIssue.TRIAL_COMPLETED, issuerDenialIssue("PILOT_ROUND_COMPLETE"))
        // Any code not listed falls back to ENDPOINT_REJECTED.
        assertEquals(TokenProviderIssue.ENDPOINT_REJECTED, issuerDenialIssue("SOMETHING_ELSE"))
    }

    @Test
    fun expiryLabelPrefersTheDateThenIsraelTime() {
        assertEquals("2027-01-02", licenseExpiryLabel(JSONObject("""{"expiryDate":"2027-01-02","expiryMillis":1}""")))
        assertNull(licenseExpiryLabel(JSONObject("""{"expiryDate":"2/1/2027"}""")))
        // A literal "null" date falls back to the millis, which are 22:30 UTC on the day before
        // the label; at UTC+2 that is 00:30 on the labelled day, so the label follows Israel time.
        assertEquals("2027-01-01", licenseExpiryLabel(JSONObject("""{"expiryDate":"null","expiryMillis":1798756200000}""")))
        assertNull(licenseExpiryLabel(JSONObject("""{"expiryMillis":0}""")))
        assertNull(licenseExpiryLabel(JSONObject("{}")))
    }

    @Test
    fun proofMessageHasTheIssuerForm() {
        val id = "a".repeat(20)
        // The message is the version tag, method, path, id and last argument, joined by single
        // newlines with none at the end.
        assertEquals("STV1\nPOST\n/v1/token\n$id\n${"b_-".repeat(10)}", proofMessage("/v1/token", id, "b_-".repeat(10)))
        assertThrows(IllegalArgumentException::class.java) { proofMessage("/v1/other", id, id) }
        assertThrows(IllegalArgumentException::class.java) { proofMessage("/v1/token", "short", id) }
        assertThrows(IllegalArgumentException::class.java) { proofMessage("/v1/token", id, "$id\n") }
    }
}
