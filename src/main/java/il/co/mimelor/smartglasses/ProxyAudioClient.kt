/*
 * Streams audio to a proxy over a WebSocket after a two-step authorization. The token provider
 * gets identity tokens, posts to a challenge path and signs the returned challenge. It then builds
 * a ready-to-use WebSocket request, stores it in attachments under a random handle, and passes
 * that handle to the lifecycle as the token value. The lifecycle later calls open with the handle,
 * which takes the request out and connects. Listener events are posted to the main looper and
 * reported together with their attempt number, so events from stale connections are dropped. Audio
 * is sent only after a proxy_ready message sets ready.
 */
package il.co.mimelor.smartglasses

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class ProxyAudioClient(
    private val access: ProxyAccess,
    private val onText: (String) -> Unit,
    private val onConnected: () -> Unit,
    private val onDisconnected: () -> Unit,
    private val onIssue: (TokenProviderIssue) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * All listener events and scheduled retries run on the main looper, so calls into the
     * lifecycle happen one at a time there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * With redirects off, a 3xx reply from the challenge path reaches the status checks below and
     * becomes INVALID_RESPONSE.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    /**
     * Maps each handle to a prepared audio request. The auth thread writes entries while the main
     * thread removes them, which is why a concurrent map is used.
     */
    private val attachments = ConcurrentHashMap<String, Request>()
    @Volatile private var socket: WebSocket? = null
    /**
     * True only from proxy_ready until the connection fails, is cancelled or is stopped; sendAudio
     * checks it.
     */
    @Volatile private var ready = false
    /**
     * Decides whether the cancel handle returned by open closes the socket with code 1000 or
     * cancels it.
     */
    @Volatile private var userStopping = false

    /**
     * The constructor throws IllegalArgumentException when the endpoint check fails.
     */
    init {
        require(validSonioxEndpoint(access.endpoint))
    }

    /**
     * Each token request gets its own cancelled flag, call reference and handle reference, which
     * the returned CancelTokenRequest uses to tear that request down.
     */
    private val provider = TemporaryTokenProvider { callback ->
        val cancelled = AtomicBoolean(false)
        val activeCall = AtomicReference<Call?>()
        val issuedHandle = AtomicReference<String?>()
        val identityRequest = access.identity.requestOutcome { outcome ->
            when (outcome) {
                CloudIdentityOutcome.AppCheckFailure ->
                    if (!cancelled.get()) callback(TokenResult.Failure(TokenProviderIssue.APP_CHECK_FAILED))
                CloudIdentityOutcome.SignInRequired ->
                    if (!cancelled.get()) callback(TokenResult.Failure(TokenProviderIssue.AUTH_REQUIRED))
                CloudIdentityOutcome.RetryableFailure ->
                    if (!cancelled.get()) callback(TokenResult.RetryableFailure)
                is CloudIdentityOutcome.Ready -> Thread {
                    val result = try {
                        val tokens = outcome.tokens
                        val challengeUrl = access.endpoint.newBuilder()
                            .encodedPath("/v1/challenge")
                            .build()
                        val challenge = Request.Builder()
                            .url(challengeUrl)
                            .header("Authorization", "Bearer ${tokens.idToken}")
                            .header("X-Firebase-AppCheck", tokens.appCheckToken)
                            .header("Cache-Control", "no-store")
                            .post(ByteArray(0).toRequestBody())
                            .build()
                        val call = client.newCall(challenge)
                        activeCall.set(call)
                        // A cancel that arrives before activeCall was set could not see this call,
                        // so the flag is checked again here.
                        if (cancelled.get()) call.cancel()
                        call.execute().use { response ->
                            when {
                                response.code == 401 -> TokenResult.Failure(TokenProviderIssue.AUTH_REQUIRED)
                                response.code == 403 -> TokenResult.Failure(TokenProviderIssue.ENDPOINT_REJECTED)
                                // Retry-After is accepted only as whole seconds in 1..86,400. For
                                // example, "30" becomes RetryAfter(30000), while a missing header,
                                // a date or "0" becomes INVALID_RESPONSE.
                                response.code == 429 -> {
                                    val delay = response.header("Retry-After")?.toLongOrNull()
                                    if (delay != null && delay in 1..86_400) TokenResult.RetryAfter(delay * 1000)
                                    else TokenResult.Failure(TokenProviderIssue.INVALID_RESPONSE)
                                }
                                response.code in 500..599 -> TokenResult.RetryableFailure
                                response.code != 200 -> TokenResult.Failure(TokenProviderIssue.INVALID_RESPONSE)
                                else -> {
                                    // Asking for one byte more than the 16,384 limit shows when a
                                    // body is too large. A 16,385-byte body fails the check and,
                                    // through the catch below, becomes RetryableFailure.
                                    val source = response.body?.source() ?: error("missing")
                                    source.request(16_385)
                                    check(source.buffer.size <= 16_384)
                                    val object_ = JSONObject(source.readUtf8())
                                    val expiresAt = object_.getLong("expiresAtMillis")
                                    // The challenge must still have more than 5 seconds of
                                    // validity left, or this becomes RetryableFailure.
                                    check(expiresAt > System.currentTimeMillis() + 5_000)
                                    val challengeId = object_.getString("challengeId")
                                    // The signature binds the audio path, the challenge id and the
                                    // nonce together.
                                    val signature = access.proof.sign(
                                        proofMessage(
                                            "/v1/audio",
                                            challengeId,
                                            object_.getString("nonce"),
                                        ),
                                    )
                                    val audioUrl = access.endpoint.newBuilder().encodedPath("/v1/audio").build()
                                    val audio = Request.Builder()
                                        .url(audioUrl)
                                        .header("Authorization", "Bearer ${tokens.idToken}")
                                        .header("X-Firebase-AppCheck", tokens.appCheckToken)
                                        .header("X-STV-Challenge", challengeId)
                                        .header("X-STV-Proof", signature)
                                        .build()
                                    // The lifecycle only ever sees this random handle; the signed
                                    // request stays in attachments.
                                    val handle = UUID.randomUUID().toString()
                                    issuedHandle.set(handle)
                                    // If a cancel comes after this store, the cleanup below
                                    // removes the entry again.
                                    if (!cancelled.get()) attachments[handle] = audio
                                    TokenResult.Success(TemporarySonioxToken(handle, expiresAt))
                                }
                            }
                        }
                    } catch (ignored: SSLException) {
                        TokenResult.Failure(TokenProviderIssue.TLS_FAILED)
                    } catch (ignored: Exception) {
                        TokenResult.RetryableFailure
                    }
                    // A cancelled request delivers nothing. Otherwise the callback runs on this
                    // worker thread, not on the main looper.
                    if (cancelled.get()) issuedHandle.get()?.let(attachments::remove)
                    else callback(result)
                }.apply {
                    isDaemon = true
                    name = "stv-proxy-auth"
                    start()
                }
            }
        }
        CancelTokenRequest {
            // The flag is set first so that a worker still in flight drops its result instead of
            // delivering it.
            cancelled.set(true)
            identityRequest.cancel()
            activeCall.get()?.cancel()
            issuedHandle.get()?.let(attachments::remove)
        }
    }

    /**
     * Retries are posted to the main handler, and the returned cancel removes the pending post.
     * A stop clears ready, drops any prepared requests and reports the error.
     */
    private val lifecycle = SonioxConnectionLifecycle(
        provider = provider,
        nowMillis = System::currentTimeMillis,
        schedule = { delay, action ->
            val callback = Runnable(action)
            handler.postDelayed(callback, delay)
            CancelTokenRequest { handler.removeCallbacks(callback) }
        },
        openSocket = { temporaryToken, attempt -> open(temporaryToken.value, attempt) },
        onIssue = onIssue,
        onStopped = { ready = false; attachments.clear(); onDisconnected(); onError(it) },
    )

    /**
     * Removing the attachment makes each handle usable only once. A second open, or one after a
     * cancel, throws IllegalStateException.
     */
    private fun open(handle: String, attempt: Long): CancelTokenRequest {
        val request = attachments.remove(handle)
        checkNotNull(request) { "missing attachment" }
        val opened = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // If the lifecycle no longer expects this attempt, the new socket is cancelled.
                handler.post { if (!lifecycle.opened(attempt)) webSocket.cancel() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post {
                    if (!lifecycle.isCurrent(attempt)) return@post
                    // The size limit counts UTF-8 bytes, not characters.
                    if (text.toByteArray().size > 65_536) {
                        lifecycle.connectionFailure(attempt, TokenProviderIssue.INVALID_RESPONSE)
                        return@post
                    }
                    try {
                        val event = JSONObject(text)
                        when {
                            event.optString("type") == "proxy_ready" -> {
                                // A missing deadlineMillis throws and is reported as
                                // INVALID_RESPONSE by the catch below. A deadline in the past is
                                // reported as TRIAL_COMPLETED.
                                if (event.getLong("deadlineMillis") <= System.currentTimeMillis()) {
                                    lifecycle.connectionFailure(attempt, TokenProviderIssue.TRIAL_COMPLETED)
                                    return@post
                                }
                                lifecycle.authenticated(attempt)
                                ready = true
                                onConnected()
                            }
                            // Messages that carry tokens are passed on as raw text; any other
                            // message type is ignored.
                            event.has("tokens") -> onText(text)
                        }
                    } catch (ignored: Exception) {
                        lifecycle.connectionFailure(attempt, TokenProviderIssue.INVALID_RESPONSE)
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    when {
                        // The TLS check comes first, whatever the response. A 429 defers by
                        // Retry-After seconds (0 when missing). Other 4xx codes except 408 are
                        // rejections; 408, 5xx or no response count as a plain disconnect.
                        t is SSLException -> lifecycle.connectionFailure(attempt, TokenProviderIssue.TLS_FAILED)
                        response?.code == 401 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.AUTH_REQUIRED)
                        response?.code == 410 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.TRIAL_COMPLETED)
                        response?.code == 403 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.ENDPOINT_REJECTED)
                        response?.code == 429 ->
                            lifecycle.deferred(attempt, (response.header("Retry-After")?.toLongOrNull() ?: 0L) * 1000)
                        response != null && response.code in 400..499 && response.code != 408 ->
                            lifecycle.connectionFailure(attempt, TokenProviderIssue.ENDPOINT_REJECTED)
                        else -> lifecycle.disconnected(attempt)
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Echoing the close completes the closing handshake, after which onClosed runs.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                handler.post {
                    when (code) {
                        // Application close codes from the server; any other code is treated as an
                        // ordinary disconnect.
                        4400, 4403, 4429 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.ENDPOINT_REJECTED)
                        4408 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.TRIAL_COMPLETED)
                        4409 -> lifecycle.connectionFailure(attempt, TokenProviderIssue.ENDPOINT_REJECTED)
                        else -> lifecycle.disconnected(attempt)
                    }
                }
            }
        })
        socket = opened
        return CancelTokenRequest {
            // The socket field is cleared only if it still points at this connection, so
            // cancelling an old attempt leaves a newer socket in place.
            if (socket === opened) socket = null
            ready = false
            if (userStopping) opened.close(1000, "USER_STOP") else opened.cancel()
        }
    }

    fun start() = lifecycle.start()
    fun networkRestored() = lifecycle.transportChanged()

    /**
     * Audio is dropped without notice when there is no socket or it is not ready yet.
     */
    fun sendAudio(data: ByteArray) {
        val webSocket = socket ?: return
        if (!ready) return
        var offset = 0
        // For example, 40,000 bytes with an empty queue are sent as 16,384, 16,384 and 7,232. If
        // the sizes are rejected (null) or a send fails, the socket is cancelled, and the
        // resulting failure reaches the lifecycle through onFailure.
        proxyFrameSizes(data.size, webSocket.queueSize())?.forEach { size ->
            val next = offset + size
            val frame = data.copyOfRange(offset, next)
            if (!webSocket.send(ByteString.of(*frame))) {
                webSocket.cancel()
                return
            }
            offset = next
        } ?: webSocket.cancel()
    }

    fun close() {
        // This must be set before lifecycle.close so the cancel handle closes with code 1000
        // instead of cancelling.
        userStopping = true
        ready = false
        socket?.send("""{"type":"stop"}""")
        lifecycle.close()
        attachments.clear()
        // Removes queued listener events and pending retries so nothing from before the close runs
        // after it.
        handler.removeCallbacksAndMessages(null)
        socket = null
    }
}
