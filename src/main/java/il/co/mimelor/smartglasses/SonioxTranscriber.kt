/*
 * Streams 16 kHz mono 16-bit PCM to the Soniox realtime WebSocket and turns its JSON token replies
 * into grouped SonioxSegment lists for the caller. connect stores the session options and starts a
 * SonioxConnectionLifecycle, which is given openSocket as its way to open a socket for a token and
 * an attempt number. Each socket listener posts its events to a main-thread handler. There they
 * are dropped unless lifecycle.isCurrent(attempt) still holds. After the config frame is queued,
 * that socket becomes the active one: audio from sendAudio flows and a 5-second keepalive runs.
 * connectionRun and shouldReconnect are checked before queued callbacks reach the caller, and
 * close tears down every piece and stops reconnecting.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

// Soniox realtime WebSocket client for raw PCM (mono, s16le, 16 kHz).
internal class SonioxTranscriber(
    private val context: Context,
    tokenProvider: TemporaryTokenProvider = UnconfiguredTokenProvider,
    private val proxyAccess: () -> ProxyAccess? = { null },
    private val onSegments: (List<SonioxSegment>) -> Unit,
    private val onError: (String) -> Unit,
    private val onConnected: () -> Unit = {},
    private val onDisconnected: () -> Unit = {},
    private val onTokenIssue: (TokenProviderIssue) -> Unit = {},
    private val onTerminalError: () -> Unit = {},
    private val translationTarget: String? = null,
    private val onServerWait: (Long) -> Unit = {},
) {
    private val firebaseFreeTestMode = false
    // Selects the path in openConnection, sendAudio, finish, networkRestored and
    // supportsBufferedAudio. True routes through ProxyAudioClient, and false uses the direct
    // socket driven by lifecycle.
    private val useProxy = false
    // OkHttp sends a WebSocket ping every 15 s on each socket from this client, in addition to the
    // JSON keepalive sent by startDirectKeepalive.
    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }

    // Short device label derived from a SHA-256 hash of the Android id.
    private val deviceClientId: String by lazy {
        // The hash covers the whole id, and only its first 8 hex characters are kept. For example,
        // a digest starting 1A2B3C4D… yields "STV-1A2B-3C4D".
        val androidId = Settings.Secure.getString(context.contentResolver, "android_id")!!
        val hash = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))!!
        val hex = hash.joinToString("") { "%02X".format(it) }.take(8)
        "STV-${hex.take(4)}-${hex.drop(4)}"
    }

    // The socket that currently receives audio and keepalives. openSocket sets it as soon as a
    // socket is created, and onOpen sets it again after the config is queued. The cancel token,
    // onFailure, onClosed and close clear it.
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var shouldReconnect = true
    // Becomes true only after the config frame was queued on an opened socket. enqueueDirectAudio
    // and the keepalive refuse to send while it is false.
    @Volatile private var isSonioxReady = false
    // Links the first PCM capture time to the socket it was sent on, so reply offsets are only
    // applied against audio from the same socket.
    @Volatile private var audioTiming: AudioTiming? = null
    // Bumped by connect and close. Posted token-issue and server-wait callbacks compare against a
    // captured copy, so those queued from an earlier run are dropped.
    @Volatile private var connectionRun = 0L
    // Elapsed-realtime mark of when an outage began. It is set once per outage by the lifecycle's
    // onReconnecting, and cleared by the first token reply after reconnecting or by close.
    private var reconnectStartedAt: Long? = null
    // The pending keepalive runnable. It is kept so a new socket or the cancel token can remove it
    // from the handler.
    private var directKeepalive: Runnable? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var proxy: ProxyAudioClient? = null
    private var deviceStatusListener: ListenerRegistration? = null

    // Wraps the socket so that a timing recorded on one socket is never matched against replies
    // from another, which is checked by identity.
    private class AudioTiming(val socket: WebSocket) {
        @Volatile var firstPcmAt: Long? = null
    }
    // Options from the last connect call, reused by every reconnect when onOpen builds the config.
    private var lastLanguageHints: List<String> = listOf("he", "en")
    private var lastSpeakerDiarization = true
    private var lastLanguageIdentification = true
    // The lifecycle's timers run on the main handler; the returned CancelTokenRequest removes the
    // posted runnable. Its callbacks update the ready flag and forward to the caller's callbacks,
    // the posted ones guarded by connectionRun.
    private val lifecycle = SonioxConnectionLifecycle(
        provider = tokenProvider,
        nowMillis = { System.currentTimeMillis() },
        schedule = { delay, action ->
            val runnable = Runnable(action)
            handler.postDelayed(runnable, delay)
            CancelTokenRequest { handler.removeCallbacks(runnable) }
        },
        openSocket = ::openSocket,
        onStopped = { message ->
            isSonioxReady = false
            onDisconnected()
            onError(message)
        },
        onIssue = { issue ->
            val run = connectionRun
            handler.post {
                // Checked when the post runs, not when it was queued, so a close or a new connect
                // in between suppresses the report.
                if (shouldReconnect && run == connectionRun) onTokenIssue(issue)
            }
        },
        onReconnecting = {
            if (reconnectStartedAt == null) {
                // Only the first disconnect of an outage sets the mark, so the later reconnectMs
                // covers the whole outage across failed retries.
                reconnectStartedAt = SystemClock.elapsedRealtime()
                Log.i("SONIOX_SOCKET", "Reconnect scheduled")
            }
            isSonioxReady = false; onDisconnected()
        },
        onServerWait = { delayMs ->
            val run = connectionRun
            handler.post { if (shouldReconnect && run == connectionRun) onServerWait(delayMs) }
        },
    )

    private fun onDeviceStatus(
        snapshot: DocumentSnapshot?,
        error: FirebaseFirestoreException?,
    ) {
        when {
            error != null -> {
                if (shouldReconnect) openConnection()
            }
            snapshot?.getBoolean("active") == false -> {
                close()
                onError("המכשיר חסום")
            }
            shouldReconnect -> {
                shouldReconnect = true
                openConnection()
            }
        }
    }

    // Bumps connectionRun before opening, so any token issue or server wait still queued from a
    // previous session is not forwarded.
    fun connect(
        languageHints: List<String> = listOf("he", "en"),
        enableSpeakerDiarization: Boolean = true,
        enableLanguageIdentification: Boolean = true,
    ) {
        lastLanguageHints = languageHints
        connectionRun += 1
        lastSpeakerDiarization = enableSpeakerDiarization
        lastLanguageIdentification = enableLanguageIdentification
        shouldReconnect = true
        deviceStatusListener?.remove()
        // The device record blocks captions while its active flag is false.
        deviceStatusListener = if (firebaseFreeTestMode) null else firestore.collection("devices")
            .document(deviceClientId).addSnapshotListener { snapshot, error -> onDeviceStatus(snapshot, error) }
        openConnection()
    }

    // Returns early after close. On the direct path all token fetching, retries and socket opening
    // are delegated to lifecycle.start.
    private fun openConnection() {
        if (!shouldReconnect) return
        if (!useProxy) {
            lifecycle.start()
            return
        }
        if (proxy == null) {
            // A null ProxyAccess reports AUTH_REQUIRED and leaves proxy unset, so the next call
            // tries again.
            val access = proxyAccess() ?: run {
                onTokenIssue(TokenProviderIssue.AUTH_REQUIRED)
                return
            }
            proxy = ProxyAudioClient(
                access,
                ::consumeProxyTokens,
                {
                    isSonioxReady = true
                    onConnected()
                },
                {
                    isSonioxReady = false
                    onDisconnected()
                },
                onTokenIssue,
                onError,
            )
        }
        proxy?.start()
    }

    // Parses a proxy reply the same way as direct replies but without a filter or capture times.
    // Tokens marked as translations are skipped, and a blank or JSON-null speaker becomes null.
    // Any parse failure is reported through onError with a fixed message.
    private fun consumeProxyTokens(text: String) {
        if (!shouldReconnect) return
        try {
            val tokens = JSONObject(text).optJSONArray("tokens") ?: return
            val segments = mutableListOf<SonioxSegment>()
            for (i in 0 until tokens.length()) {
                val token = tokens.getJSONObject(i)
                if (token.optString("translation_status") == "translation") continue
                val speaker =
                    if (token.isNull("speaker")) null else token.optString("speaker").takeIf { it.isNotBlank() }
                val language = token.optString("language").takeIf { it.isNotBlank() }
                segments += SonioxSegment(
                    token.optString("text"),
                    speaker,
                    language,
                    token.optBoolean("is_final", false),
                )
            }
            onSegments(groupSonioxTokens(segments))
        } catch (e: Exception) { onError("שגיאה בפענוח תשובת התמלול") }
    }

    // Builds one socket attempt for a token. The counters below feed a log line every 2 s, and the
    // filter is new for each socket. The returned CancelTokenRequest lets the lifecycle drop this
    // socket.
    private fun openSocket(token: TemporarySonioxToken, attempt: Long): CancelTokenRequest {
        val filter = SonioxCaptionFilter(translationTarget)
        var lastReport = TrialPerformance.now()
        var responses = 0
        var rawTokens = 0
        var shownTokens = 0
        var translatedTokens = 0
        var unlabelledTokens = 0
        val connectStartedAt = SystemClock.elapsedRealtime()
        var wsOpenedAt: Long? = null
        val request = Request.Builder()
            .url("wss://stt-rt.soniox.com/transcribe-websocket")
            .header("Authorization", "Bearer ${token.value}")
            .build()
        // Read by the cancel token, which closes gracefully only when the config was actually
        // queued.
        var sentConfig = false
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val openedAt = TrialPerformance.now()
                handler.post {
                    // A socket that opens after close or after the lifecycle moved to another
                    // attempt is closed with code 1000 and never configured.
                    if (!shouldReconnect || !lifecycle.isCurrent(attempt)) {
                        webSocket.close(1000, "Inactive connection"); return@post
                    }
                    // A token that expires within 5 s is treated as a disconnect rather than used.
                    // For example, if expiresAtMillis is 100_000 and now is 96_000, then 100_000
                    // <= 101_000, so the socket is abandoned.
                    if (token.expiresAtMillis <= System.currentTimeMillis() + 5_000L) {
                        lifecycle.disconnected(attempt); onDisconnected(); return@post
                    }
                    // When lifecycle.opened returns false, the socket gets no config and stays
                    // inactive.
                    if (!lifecycle.opened(attempt)) return@post
                    TrialPerformance.mark(StartupStage.WS_OPEN)
                    val config = JSONObject().apply {
                    put("model", "stt-rt-v6"); put("audio_format", "s16le")
                    put("sample_rate", 16000); put("num_channels", 1)
                    if (translationTarget != null) put("translation",
                        JSONObject().put("type", "one_way").put("target_language", translationTarget))
                    if (lastLanguageHints.isNotEmpty()) put("language_hints", JSONArray(lastLanguageHints))
                    put("enable_speaker_diarization", lastSpeakerDiarization)
                    // Language identification is forced on whenever a translation target is set,
                    // whatever connect requested.
                    put("enable_language_identification", translationTarget != null || lastLanguageIdentification)
                    }
                    Log.d("SONIOX_SOCKET", "OPEN socket=${System.identityHashCode(webSocket)}")
                    val now = SystemClock.elapsedRealtime()
                    val reconnectMs = reconnectStartedAt?.let { now - it }
                    val handshakeMs = now - connectStartedAt
                    Log.i(
                        "SONIOX_SOCKET",
                        "Handshake ms=$handshakeMs reconnectMs=$reconnectMs"
                    )
                    sentConfig = webSocket.send(config.toString())
                    // A send refused by OkHttp means no config was queued, so the attempt is
                    // reported as disconnected and the socket is never made active.
                    if (!sentConfig) {
                        lifecycle.disconnected(attempt)
                        return@post
                    }
                    this@SonioxTranscriber.webSocket = webSocket
                    wsOpenedAt = openedAt
                    TrialPerformance.duration("WS_OPEN_TO_CONFIG_QUEUED", openedAt)
                    audioTiming = AudioTiming(webSocket)
                    isSonioxReady = true
                    startDirectKeepalive(webSocket, attempt)
                    onConnected()
                }
            }

            // The order matters: a finished marker is ignored, an error reply ends the attempt,
            // and only a reply carrying a tokens array counts as authenticated and yields
            // segments.
            override fun onMessage(webSocket: WebSocket, text: String) {
                handler.post {
                    if (!lifecycle.isCurrent(attempt) || !shouldReconnect) return@post
                    try {
                    val response = JSONObject(text)
                    if (response.optBoolean("finished", false)) return@post
                    val error = response.optString("error_message")
                    if (error.isNotBlank()) {
                        val errorType = response.optString("error_type")
                        val code = response.optInt("error_code", 0)
                        isSonioxReady = false
                        onDisconnected()
                        // shouldRetrySonioxError decides from the code and type whether the
                        // lifecycle may retry. Only a non-retryable error additionally calls
                        // onTerminalError.
                        val transient = shouldRetrySonioxError(code, errorType)
                        lifecycle.disconnected(attempt, transient)
                        onError("שגיאת שירות Soniox")
                        if (!transient) onTerminalError()
                        return@post
                    }
                    val tokens = response.optJSONArray("tokens") ?: return@post
                    // Logged once per socket, because the open time is cleared after the first
                    // token reply.
                    wsOpenedAt?.let {
                        TrialPerformance.duration("WS_OPEN_TO_FIRST_RESULT", it)
                        wsOpenedAt = null
                    }
                    lifecycle.authenticated(attempt)
                    reconnectStartedAt?.let {
                        val ms = SystemClock.elapsedRealtime() - it
                        Log.i("SONIOX_SOCKET", "Authenticated after reconnect ms=$ms")
                        reconnectStartedAt = null
                    }
                    // Uses the capture time only when the timing belongs to this socket. Otherwise
                    // segments get no start time.
                    val firstPcmAt = audioTiming
                        ?.takeIf { it.socket === webSocket }?.firstPcmAt
                    val segments = mutableListOf<SonioxSegment>()
                    for (i in 0 until tokens.length()) {
                        val tokenJson = tokens.getJSONObject(i)
                        val language = tokenJson.optString("language")
                        val translation = tokenJson.optString("translation_status")
                        val tokenText = tokenJson.optString("text")
                        if (translation == "translation") translatedTokens++
                        if (language.isBlank()) unlabelledTokens++
                        val accepted = filter.accepts(
                            language,
                            translation,
                            tokenJson.optString("source_language"),
                            tokenJson.optString("speaker"),
                            tokenText,
                            tokenJson.optBoolean("is_final"),
                        )
                        if (accepted) {
                            val speaker =
                                if (tokenJson.isNull("speaker")) null else tokenJson.optString("speaker").takeIf { it.isNotBlank() }
                            // With a translation target every accepted segment is labelled with
                            // that target language. Otherwise it gets the token's language, and
                            // null when that is blank.
                            val segmentLanguage = translationTarget ?: language.takeIf { it.isNotBlank() }
                            val isFinal = tokenJson.optBoolean("is_final", false)
                            // Only tokens with visible text get a capture time, offset from the first PCM sent.
                            val startMs = tokenJson.optLong("start_ms", -1L).takeIf { ms ->
                                ms >= 0L && tokenJson.optString("text").any { it.isLetterOrDigit() }
                            }
                            // start_ms is an offset from the first PCM frame sent. For example,
                            // with firstPcmAt 10_000 and start_ms 1_250 the segment gets 11_250,
                            // and it stays null when no PCM time was recorded.
                            val startedAt = startMs?.let { ms -> firstPcmAt?.plus(ms) }
                            segments += SonioxSegment(tokenText, speaker, segmentLanguage, isFinal, startedAt)
                        }
                    }
                    responses++
                    rawTokens += tokens.length(); shownTokens += segments.size
                    val reportAt = TrialPerformance.now()
                    // Counters cover a window of at least 2 s and are reset after each log line,
                    // so each line reports that window alone.
                    if (reportAt - lastReport >= 2_000L) {
                        Log.d(
                            "STV_STREAM",
                            "receiveWindowMs=${reportAt - lastReport} responses=$responses " +
                                "raw=$rawTokens shown=$shownTokens translated=$translatedTokens " +
                                "unlabelled=$unlabelledTokens",
                        )
                        lastReport = reportAt; responses = 0
                        rawTokens = 0; shownTokens = 0
                        translatedTokens = 0; unlabelledTokens = 0
                    }
                    onSegments(groupSonioxTokens(segments))
                    } catch (e: Exception) { onError("שגיאה בפענוח תשובת Soniox") }
                }
            }

            // Unlike onMessage, this does not check shouldReconnect; only the attempt must still
            // be current.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                handler.post {
                    if (!lifecycle.isCurrent(attempt)) return@post
                    Log.w(
                        "SONIOX_SOCKET",
                        "Failure type=${t::class.java.simpleName} http=${response?.code}"
                    )
                    this@SonioxTranscriber.webSocket = null
                    isSonioxReady = false
                    onError("חיבור Soniox נכשל"); onDisconnected()
                    lifecycle.disconnected(attempt)
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.i("SONIOX_SOCKET", "Remote closing code=$code")
                // Echoes the server's close code so the closing handshake completes and onClosed
                // follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i("SONIOX_SOCKET", "Closed code=$code")
                handler.post {
                    if (!lifecycle.isCurrent(attempt)) return@post
                    this@SonioxTranscriber.webSocket = null
                    isSonioxReady = false; onDisconnected()
                    // After close, a current attempt still clears state and notifies the caller
                    // but is not handed back to the lifecycle for retry.
                    if (shouldReconnect) lifecycle.disconnected(attempt)
                }
            }
        })
        webSocket = socket
        // Cleanup runs only if this socket is still the active one, so cancelling a stale attempt
        // leaves a newer socket untouched. The socket is cancelled outright while reconnecting,
        // when no config was sent, or when the empty end frame cannot be queued. Otherwise it is
        // closed with code 1000.
        return CancelTokenRequest {
            if (webSocket === socket) {
                directKeepalive?.let(handler::removeCallbacks)
                directKeepalive = null
                webSocket = null
                isSonioxReady = false
            }
            if (shouldReconnect || !sentConfig || !socket.send(ByteString.EMPTY)) socket.cancel()
            else socket.close(1000, "STV closed Soniox")
        }
    }

    // On the direct path, true asks the lifecycle to replace the current transport and false only
    // signals that the network is back. On the proxy path, false does nothing.
    fun networkRestored(replaceTransport: Boolean = true) {
        if (useProxy) {
            if (replaceTransport) proxy?.networkRestored()
        } else if (replaceTransport) lifecycle.transportChanged()
        else lifecycle.networkRestored()
    }

    // Sends a JSON keepalive every 5 s on one socket. It stops silently once that socket is no
    // longer active or current, and reports a disconnect when the send queue exceeds 256 KiB or
    // the send is refused.
    private fun startDirectKeepalive(socket: WebSocket, attempt: Long) {
        directKeepalive?.let(handler::removeCallbacks)
        val keepalive = object : Runnable {
            override fun run() {
                if (!shouldReconnect || !isSonioxReady || webSocket !== socket ||
                    !lifecycle.isCurrent(attempt)
                ) return
                if (socket.queueSize() > 256L * 1024 ||
                    !socket.send("""{"type":"keepalive"}""")
                ) {
                    lifecycle.disconnected(attempt)
                    return
                }
                handler.postDelayed(this, 5_000L)
            }
        }
        directKeepalive = keepalive
        handler.postDelayed(keepalive, 5_000L)
    }

    fun sendAudio(data: ByteArray) {
        if (useProxy) { proxy?.sendAudio(data); return }
        // At 16 kHz mono s16le there are 32 bytes per millisecond, so the capture time is
        // backdated by the chunk's length. For example, 3_200 bytes means 100 ms before now.
        enqueueDirectAudio(data, TrialPerformance.now() - data.size / 32)
    }

    // True only on the direct path, where enqueueDirectAudio accepts a caller-supplied capture
    // time.
    val supportsBufferedAudio: Boolean get() = !useProxy

    @Suppress("ReturnCount")
    fun enqueueDirectAudio(data: ByteArray, capturedAt: Long): Boolean =
        synchronized(this) {
            val socket = if (isSonioxReady) webSocket ?: return false else return false
            // The limit is 262_144 bytes, about 8.2 s of audio at 32 bytes/ms. Going over it, or a
            // refused send, cancels the socket instead of letting the backlog grow.
            if (socket.queueSize() + data.size > 256L * 1024 ||
                !socket.send(ByteString.of(*data))
            ) {
                socket.cancel()
                return false
            }
            // Only the first chunk sent on the timing's own socket fixes firstPcmAt. Later chunks
            // leave it unchanged.
            audioTiming?.takeIf { it.socket === socket && it.firstPcmAt == null }
                ?.firstPcmAt = capturedAt
            true
        }

    fun finish() {
        if (useProxy) { proxy?.close(); return }
        // Sends the same empty binary frame that the cancel token sends before a graceful close.
        webSocket?.send(ByteString.EMPTY)
    }

    @Synchronized
    fun close(finishStream: Boolean = false) {
        // A socket is kept for finishing only when requested, ready and on the direct path. The
        // lifecycle is then told not to close the transport.
        val socket =
            if (finishStream && isSonioxReady && !useProxy) webSocket else null
        audioTiming = null; reconnectStartedAt = null; connectionRun += 1
        isSonioxReady = false; shouldReconnect = false
        deviceStatusListener?.remove(); deviceStatusListener = null
        proxy?.close(); proxy = null
        lifecycle.close(cancelSocket = socket == null)
        // Removes every pending keepalive, retry and queued callback before the delayed cancel
        // below is posted, so that cancel survives.
        handler.removeCallbacksAndMessages(null)
        webSocket?.let {
            // The finishing socket gets an empty text message and is cancelled 5 s later. Any
            // other socket, or a failed send, gets an immediate close with code 1000.
            if (it === socket && it.send("")) {
                handler.postDelayed({ it.cancel() }, 5_000L)
            } else {
                it.close(1000, "STV closed Soniox")
            }
        }
        webSocket = null
    }

    private companion object {
        @Deprecated("Always false.")
        const val FIREBASE_FREE_TEST_MODE = false
    }
}
