/*
 * Runs a license status or redeem request and reports exactly one LicenseReply. request obtains
 * identity tokens first, then a daemon thread posts to the challenge route, has DeviceProof sign a
 * message built from the path, challengeId and nonce, and posts the real request carrying that
 * signature. Each request shares three atomics with its CancelTokenRequest, so cancelling stops
 * further posts, aborts the running call and suppresses the callback.
 */
package il.co.mimelor.smartglasses

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class CloudLicenseClient(
    private val endpoint: HttpUrl,
    private val identity: CloudIdentityProvider,
    private val proof: DeviceProof,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).callTimeout(20, TimeUnit.SECONDS).build(),
) {
    /**
     * Construction throws IllegalArgumentException unless validSonioxEndpoint accepts the
     * endpoint.
     */
    init { require(validSonioxEndpoint(endpoint)) }

    fun request(path: String, body: JSONObject = JSONObject(), callback: (LicenseReply) -> Unit): CancelTokenRequest {
        // Any other path throws to the caller before identity or network work starts.
        require(path in setOf("/v1/license/status", "/v1/license/redeem"))
        // stop marks cancellation, once allows a single callback, and inFlight holds the current
        // HTTP call for cancel.
        val stop = AtomicBoolean(); val once = AtomicBoolean(); val inFlight = AtomicReference<Call?>()
        val identityRequest = identity.request { tokens ->
            if (stop.get()) return@request
            val secured = tokens
            // Missing tokens end the request as AUTH_REQUIRED with no network call.
            if (secured == null) return@request finish(stop, once, callback, LicenseReply(error = "AUTH_REQUIRED"))
            // The blocking posts run off the identity callback thread, on a daemon thread that
            // does not keep the process alive.
            Thread({ runFlow(path, body, stop, secured, inFlight, once, callback) }, "stv-license").apply { isDaemon = true }.start()
        }
        // stop is set first, so the IOException from the aborted call reaches finish and is
        // dropped.
        return CancelTokenRequest { stop.set(true); identityRequest.cancel(); inFlight.get()?.cancel() }
    }

    private fun runFlow(
        path: String, body: JSONObject, stop: AtomicBoolean, tokens: CloudIdentityTokens,
        inFlight: AtomicReference<Call?>, once: AtomicBoolean, callback: (LicenseReply) -> Unit,
    ) {
        try {
            val challenge = post(stop, tokens, inFlight, "/v1/license/challenge", JSONObject())
            val challengeId = challenge.getString("challengeId")
            val proof = proof.sign(proofMessage(path, challengeId, challenge.getString("nonce")))
            val result = post(stop, tokens, inFlight, path, body,
                mapOf("X-STV-Challenge" to challengeId, "X-STV-Proof" to proof))
            // A missing serverNowMillis makes getLong throw, so that and a failed check both end
            // as INVALID_RESPONSE.
            check(result.has("active") && result.has("testOnly") && result.getLong("serverNowMillis") > 0)
            finish(stop, once, callback, LicenseReply(result))
        } catch (rejected: RejectedException) {
            finish(stop, once, callback, LicenseReply(error = rejected.code))
        } catch (_: SSLException) {
            finish(stop, once, callback, LicenseReply(error = "TLS_FAILURE"))
        } catch (_: IOException) {
            finish(stop, once, callback, LicenseReply(error = "NETWORK_FAILURE"))
        } catch (_: Exception) {
            finish(stop, once, callback, LicenseReply(error = "INVALID_RESPONSE"))
        }
    }

    private fun post(stop: AtomicBoolean, tokens: CloudIdentityTokens, inFlight: AtomicReference<Call?>, path: String, body: JSONObject, headers: Map<String, String> = emptyMap()): JSONObject {
        check(!stop.get())
        val apiUrl = sonioxIssuerRoute(endpoint, path)
        val builder = Request.Builder().url(apiUrl)
            .header("Authorization", "Bearer ${tokens.idToken}")
            .header("X-Firebase-AppCheck", tokens.appCheckToken)
            .header("Cache-Control", "no-store")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        headers.forEach { entry -> builder.header(entry.key, entry.value) }
        val call = client.newCall(builder.build())
        inFlight.set(call)
        call.execute().use { response ->
            check(response.request.url == apiUrl && response.priorResponse == null)
            val source = response.body?.source() ?: throw IllegalStateException("missing")
            // Buffering one byte past the limit detects oversize bodies: a 20,000-byte body
            // buffers 16,385 bytes, fails the check and ends as INVALID_RESPONSE.
            source.request(16_385)
            check(source.buffer.size <= 16_384)
            val json = JSONObject(source.readUtf8())
            if (response.code == 200) return json
            val errors = setOf("LICENSE_CODE_INVALID", "LICENSE_CODE_EXPIRED", "DEVICE_LICENSE_EXPIRED", "LICENSE_DEVICE_NOT_APPROVED", "IDENTITY_DENIED", "DEVICE_PROOF_INVALID", "AUTH_REQUIRED", "AUTH_INVALID", "LICENSE_REVISION_CHANGED", "LICENSE_ACCESS_CHANGED", "ACTIVATION_HISTORY_REVIEW_REQUIRED", "NOT_FOUND")
            // Only listed error codes pass through; an unknown or absent one becomes
            // SERVER_REJECTED.
            throw RejectedException(json.optString("error").takeIf { it in errors } ?: "SERVER_REJECTED")
        }
    }

    private fun finish(stop: AtomicBoolean, once: AtomicBoolean, callback: (LicenseReply) -> Unit, reply: LicenseReply) {
        // compareAndSet lets only the first finish deliver, and nothing is delivered after cancel.
        if (!stop.get() && once.compareAndSet(false, true)) callback(reply)
    }
}
