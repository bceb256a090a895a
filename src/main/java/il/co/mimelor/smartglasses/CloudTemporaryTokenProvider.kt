/*
 * Obtains a short-lived transcription token in two stages: it first asks the identity provider for
 * identity and app-check tokens, then posts them to an issuer route picked from the constructor
 * options. requestToken sets up shared state (a finished flag, the in-flight HTTP call and the
 * identity request) that the returned cancel handle, dispatch and the response callback all read,
 * so a cancel at any stage stops further work. Every result passes through deliver, so exactly one
 * reaches the caller. With a device proof the first request fetches a challenge, and the callback
 * answers it with a second dispatch.
 */
package il.co.mimelor.smartglasses

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client follows no redirects and limits each whole call to 25 seconds; nowMillis is
 * the clock the callback uses for expiry checks, and deviceProof and transcriptionPilotHash choose
 * the issuer route.
 */
class CloudTemporaryTokenProvider(
    internal val endpoint: HttpUrl,
    private val identityProvider: CloudIdentityProvider,
    internal val nowMillis: () -> Long = System::currentTimeMillis,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
    internal val deviceProof: DeviceProof? = null,
    private val transcriptionPilotHash: String? = null
) : TemporaryTokenProvider {

    init {
        // Construction throws IllegalArgumentException for an endpoint that validSonioxEndpoint
        // rejects.
        require(validSonioxEndpoint(endpoint))
    }

    override fun requestToken(callback: (TokenResult) -> Unit): CancelTokenRequest {
        // finished is set either by deliver or by the cancel handle, and every later stage checks
        // it before doing work.
        val finished = AtomicBoolean(false)
        // outcomeTaken ensures that only the first outcome from the identity provider is acted on,
        // even if the provider reports more than one.
        val outcomeTaken = AtomicBoolean(false)
        val current = AtomicReference<Call?>()
        val identityRequest = AtomicReference<CancelTokenRequest?>()
        val identityCall = identityProvider.requestOutcome { outcome ->
            if (finished.get() || !outcomeTaken.compareAndSet(false, true)) return@requestOutcome
            val tokens = when (outcome) {
                is CloudIdentityOutcome.AppCheckFailure -> {
                    deliver(finished, callback, TokenResult.Failure(TokenProviderIssue.APP_CHECK_FAILED))
                    return@requestOutcome
                }

                is CloudIdentityOutcome.RetryableFailure -> {
                    // Only this identity failure is marked retryable.
                    deliver(finished, callback, TokenResult.Failure(TokenProviderIssue.NETWORK_UNREACHABLE, true))
                    return@requestOutcome
                }

                is CloudIdentityOutcome.SignInRequired -> {
                    deliver(finished, callback, TokenResult.Failure(TokenProviderIssue.AUTH_REQUIRED))
                    return@requestOutcome
                }

                is CloudIdentityOutcome.Ready -> outcome.tokens
            }
            TrialPerformance.mark(StartupStage.TOKEN_REQUEST_BEGIN)
            val issuerStartedAt = TrialPerformance.now()
            // Both tokens go into headers, so any blank token, token over 8,192 characters or
            // token containing whitespace is rejected before a request is built. For example, a
            // token holding a newline never reaches the network.
            if (listOf(
                    tokens.idToken,
                    tokens.appCheckToken
                ).any { it.isBlank() || it.length > 8_192 || it.any(Char::isWhitespace) }
            ) {
                deliver(finished, callback, TokenResult.Failure(TokenProviderIssue.ENDPOINT_REJECTED))
                return@requestOutcome
            }
            // The pilot hash takes precedence, so the challenge route is used only when there is a
            // device proof and no pilot hash.
            if (transcriptionPilotHash != null) {
                dispatch(
                    tokens,
                    finished,
                    callback,
                    current,
                    issuerStartedAt,
                    sonioxIssuerRoute(endpoint, "/v1/stv/pilot-token"),
                    mapOf("X-STV-Pilot-Device-Hash" to transcriptionPilotHash),
                    false
                )
            } else if (deviceProof == null) {
                dispatch(
                    tokens,
                    finished,
                    callback,
                    current,
                    issuerStartedAt,
                    sonioxIssuerRoute(endpoint, "/v1/stv/token"),
                    emptyMap(),
                    false
                )
            } else
                dispatch(
                    tokens,
                    finished,
                    callback,
                    current,
                    issuerStartedAt,
                    sonioxIssuerRoute(endpoint, "/v1/challenge"),
                    emptyMap(),
                    true
                )
        }
        // The identity request is stored so that the cancel handle can reach it.
        identityRequest.set(identityCall)
        // finished may already be true here, either from a synchronous delivery or from a cancel
        // that raced this setup. In that case the identity request is cancelled at once.
        if (finished.get()) identityCall.cancel()
        // finished is set first so that callbacks arriving after this point deliver nothing.
        // getAndSet(null) cancels each stored request at most once, even if the handle is invoked
        // repeatedly.
        return CancelTokenRequest {
            finished.set(true)
            identityRequest.getAndSet(null)?.cancel()
            current.getAndSet(null)?.cancel()
        }
    }

    /**
     * Builds a POST with an empty body that carries both tokens. It is also called again from
     * TokenRequestCallback to answer a challenge, with the same finished flag and call reference.
     */
    internal fun dispatch(
        tokens: CloudIdentityTokens,
        finished: AtomicBoolean,
        callback: (TokenResult) -> Unit,
        current: AtomicReference<Call?>,
        issuerStartedAt: Long,
        url: HttpUrl,
        additionalHeaders: Map<String, String>,
        challenge: Boolean
    ) {
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer ${tokens.idToken}")
            .header("X-Firebase-AppCheck", tokens.appCheckToken)
            .header("Cache-Control", "no-store").post(ByteArray(0).toRequestBody())
        // Extra headers are applied after the fixed ones, and header() replaces, so an extra
        // header with the same name overrides the fixed one.
        additionalHeaders.forEach { (name, value) -> request.header(name, value) }
        val call =
            client.newCall(request.build())
        // The call is stored before finished is checked. A concurrent cancel then either finds
        // this call in current or has already set finished, which is caught on the next line.
        current.set(call)
        if (finished.get()) {
            call.cancel()
            return
        }
        // The callback is given this provider so that a challenge reply can call dispatch and read
        // nowMillis, endpoint and deviceProof.
        call.enqueue(
            TokenRequestCallback(
                finished,
                callback,
                url,
                challenge,
                this,
                issuerStartedAt,
                tokens,
                current
            )
        )
    }

    internal companion object {
        /**
         * Cap on response body bytes that TokenRequestCallback will read.
         */
        const val MaxResponseBytes = 16_384

        // Only the first result reaches the callback; later ones are dropped.
        fun deliver(
            finished: AtomicBoolean,
            callback: (TokenResult) -> Unit,
            result: TokenResult
        ) {
            // Because compareAndSet also marks the request finished, any later cancel or response
            // is ignored.
            if (finished.compareAndSet(false, true)) callback(result)
        }
    }
}
