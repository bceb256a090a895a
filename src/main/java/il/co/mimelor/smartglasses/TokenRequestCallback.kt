/*
 * Turns the issuer's HTTP reply into exactly one TokenResult through deliver. The status code is
 * checked in a fixed order: URL mismatch or prior response first, then 429, 401, 403, 5xx and any
 * other non-200 code. Only after that is a 200 body read under the size cap and parsed as JSON.
 * For a plain request the body must describe a token whose fields pass range checks. For a
 * challenge request it is signed with the provider's device proof and sent back through
 * provider.dispatch, sharing the finished flag and call reference so the caller's cancel handle
 * still reaches the second call.
 */
package il.co.mimelor.smartglasses

import il.co.mimelor.smartglasses.CloudTemporaryTokenProvider.Companion.MaxResponseBytes
import il.co.mimelor.smartglasses.CloudTemporaryTokenProvider.Companion.deliver
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Response
import org.json.JSONObject

/**
 * credentials are kept only to repeat the identity headers on the follow-up request after a
 * challenge.
 */
internal class TokenRequestCallback(
    private val finished: AtomicBoolean,
    private val callback: (TokenResult) -> Unit,
    private val url: HttpUrl,
    private val challenge: Boolean,
    private val provider: CloudTemporaryTokenProvider,
    private val issuerStartedAt: Long,
    private val credentials: CloudIdentityTokens,
    private val current: AtomicReference<Call?>
) : Callback {
    /**
     * A TLS failure is reported as not retryable, and any other IOException as retryable. A
     * failure caused by a cancel is dropped by deliver, because finished is already set.
     */
    override fun onFailure(
        call: Call,
        e: IOException
    ) = deliver(
        finished,
        callback,
        TokenResult.Failure(
            if (e is SSLException) TokenProviderIssue.TLS_FAILED
            else TokenProviderIssue.NETWORK_UNREACHABLE, e !is SSLException
        )
    )

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        // use closes the response on every return path below.
        response.use {
            // The request was cancelled or a result was already delivered, so the reply is
            // dropped.
            if (finished.get()) return
            // The reply must come from exactly the URL that was dispatched, with no earlier
            // response in its chain. Any redirect or follow-up is refused, even one the client
            // handled itself.
            if (response.request.url != url || response.priorResponse != null) {
                deliver(
                    finished,
                    callback,
                    TokenResult.Failure(TokenProviderIssue.ENDPOINT_REJECTED)
                )
                return
            }
            if (response.code == 429) {
                TrialPerformance.mark(StartupStage.SERVER_WAIT)
                val delaySeconds =
                    response.header("Retry-After")?.toLongOrNull()
                // Retry-After is accepted only as whole seconds from 1 to 86,400. For example,
                // "30" becomes RetryAfter(30000), while "0" or a date form leads to
                // INVALID_RESPONSE.
                if (delaySeconds != null && delaySeconds in 1..86_400) {
                    deliver(
                        finished,
                        callback,
                        TokenResult.RetryAfter(delaySeconds * 1_000)
                    )
                    return
                }
                deliver(
                    finished,
                    callback,
                    TokenResult.Failure(TokenProviderIssue.INVALID_RESPONSE)
                )
                return
            }
            if (response.code == 401) {
                deliver(
                    finished,
                    callback,
                    TokenResult.Failure(TokenProviderIssue.AUTH_REQUIRED)
                )
                return
            }
            if (response.code == 403) {
                val issue = try {
                    // Only a small UTF-8 body is read; a larger one is
                    // rejected without being decoded.
                    val body =
                        response.body?.source() ?: return deliver(
                            finished,
                            callback,
                            TokenResult.Failure(
                                TokenProviderIssue.ENDPOINT_REJECTED
                            )
                        )
                    // Up to 16,385 bytes are buffered. Holding more than 16,384 therefore means
                    // the body exceeds the cap, without reading the rest of it.
                    body.request(
                        MaxResponseBytes + 1L
                    )
                    if (body.buffer.size >
                        MaxResponseBytes
                    ) {
                        return deliver(
                            finished,
                            callback,
                            TokenResult.Failure(
                                TokenProviderIssue.ENDPOINT_REJECTED
                            )
                        )
                    }
                    val json = JSONObject(body.readUtf8())
                    issuerDenialIssue(json.optString("error"))
                } catch (_: Exception) {
                    // A missing body aside, unreadable or non-JSON 403 bodies are reported as
                    // ENDPOINT_REJECTED.
                    TokenProviderIssue.ENDPOINT_REJECTED
                }
                return deliver(
                    finished,
                    callback,
                    TokenResult.Failure(issue)
                )
            }
            // Server errors are the only HTTP status reported as retryable.
            if (response.code >= 500) {
                return deliver(
                    finished,
                    callback,
                    TokenResult.Failure(
                        TokenProviderIssue.SERVICE_ERROR,
                        true
                    )
                )
            }
            // Any other status, including other 2xx and 3xx codes, is treated as a rejection.
            if (response.code != 200) return deliver(
                finished,
                callback,
                TokenResult.Failure(TokenProviderIssue.ENDPOINT_REJECTED)
            )
            try {
                val body = response.body ?: throw IllegalStateException("missing")
                val bytes = body.byteStream().use { input ->
                    val output =
                        ByteArray(MaxResponseBytes + 1)
                    var offset = 0
                    // The loop fills at most 16,385 bytes and stops early at end of stream. A body
                    // of 20,000 bytes fills the buffer, so the require below fails and
                    // INVALID_RESPONSE is delivered.
                    while (offset < output.size) {
                        val read =
                            input.read(
                                output,
                                offset,
                                output.size - offset
                            )
                        if (read < 0) break
                        offset += read
                    }
                    require(offset <= MaxResponseBytes)
                    output.copyOf(offset)
                }
                val json = JSONObject(bytes.toString(Charsets.UTF_8))
                if (!challenge) {
                    val token = json.getString("token")
                    val expiresAt = json.getLong("expiresAtMillis")
                    val maxDuration =
                        json.getLong("maxSessionDurationMillis")
                    // A token is accepted only for the exact model string, when it expires more
                    // than 5 s and at most 60 s from now, and when its session limit is between
                    // 1,000 and 1,200,000 ms. For example, with now at 1,000,000, expiresAt must
                    // lie in (1,005,000, 1,060,000].
                    require(
                        json.getString("model") == "stt-rt-v6" &&
                                token.isNotBlank() && token.length <= 8_192 &&
                                token.none(Char::isWhitespace) &&
                                expiresAt > provider.nowMillis() + 5_000 &&
                                expiresAt <= provider.nowMillis() + 60_000 &&
                                maxDuration >= 1_000 && maxDuration < 1_200_001
                    )
                    // Timing is recorded only for a successful token.
                    TrialPerformance.mark(StartupStage.TOKEN_READY)
                    TrialPerformance.duration("SONIOX_TOKEN_ISSUER", issuerStartedAt)
                    return deliver(
                        finished,
                        callback,
                        TokenResult.Success(
                            TemporarySonioxToken(
                                token,
                                expiresAt,
                                maxDuration
                            )
                        )
                    )
                }
                // Challenge answer: sign it with the device proof and ask for the token.
                val challengeId = json.getString("challengeId")
                val nonce = json.getString("nonce")
                // A challenge that expires within 5 s is rejected rather than answered.
                require(
                    json.getLong("expiresAtMillis") >
                            provider.nowMillis() + 5_000
                )
                // Signing requires a device proof; without one the exception is caught below and
                // INVALID_RESPONSE is delivered.
                val signature = requireNotNull(provider.deviceProof).sign(
                    proofMessage(
                        "/v1/token",
                        challengeId,
                        nonce
                    )
                )
                // The second request passes challenge as false so that its reply is parsed as a
                // token. dispatch replaces current with the new call, so a later cancel targets
                // it.
                provider.dispatch(
                    credentials,
                    finished,
                    callback,
                    current,
                    issuerStartedAt,
                    provider.endpoint,
                    mapOf(
                        "X-STV-Challenge" to challengeId,
                        "X-STV-Proof" to signature
                    ),
                    false
                )
            } catch (_: Exception) {
                // Missing fields, bad JSON, failed checks and signing errors all end up here as
                // INVALID_RESPONSE.
                deliver(
                    finished,
                    callback,
                    TokenResult.Failure(TokenProviderIssue.INVALID_RESPONSE)
                )
            }
        }
    }
}
