/*
 * Foreground microphone service that owns a caption session for CloudSpeechActivity. A start
 * command shows the ongoing notification (its stop action ends the session, a tap reopens the
 * screen onto it) and reports CONNECTING; the screen answers each CONNECTING with
 * authorizeOriginalConnection, which asks the licence server to start this device and lets the
 * SonioxTranscriber connect only once it grants the start; the token issuer then decides whether
 * a socket opens. A refused start or a token issue ends the session for good. Each
 * connection starts a 16 kHz mono capture whose chunks pass through SonioxInputGain into the
 * socket, and each disconnect ends it. Statuses reach the one attached screen on the main thread;
 * final segments that arrive while no screen is attached are kept and handed over on attach. A
 * hidden screen lets the session run for BackgroundCaptionTimeout's deadline only.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import kotlin.concurrent.thread
import okhttp3.HttpUrl.Companion.toHttpUrl

internal class SonioxMicrophoneService : Service() {
    /**
     * attach calls onStatus and onSegments straight away on the caller's thread. Later statuses
     * arrive through report on the main thread. Segments and issues arrive on whichever thread the
     * transcriber uses for them.
     */
    interface Listener {
        fun onStatus(status: Status, message: String)
        fun onSegments(segments: List<SonioxSegment>)
        fun onIssue(issue: TokenProviderIssue)
    }

    /**
     * IDLE holds only until the first report, and report is the one place the status field
     * changes.
     */
    enum class Status { IDLE, CONNECTING, LISTENING, MICROPHONE_BUSY, ERROR, STOPPED }

    inner class LocalBinder : Binder() {
        val service: SonioxMicrophoneService get() = this@SonioxMicrophoneService
    }

    /**
     * Set by the start command and cleared by stopTranscription; callbacks that fire after a stop
     * check it and do nothing.
     */
    @Volatile var running = false
        private set
    /** Written by SonioxRecordingCallback when another app takes the microphone. */
    @Volatile var silenced = false
    /** Bumped by every capture start and stop; a capture thread or callback of an older one quits. */
    @Volatile var captureGeneration = 0
        private set
    /**
     * A field, so it exists before any start command; its errors become ERROR statuses.
     */
    val tokenSetup = SonioxTokenProviderSetup { report(Status.ERROR, it) }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    /**
     * Filled while no screen is attached, with final segments only and with whatever detach hands
     * back; attach empties it.
     */
    private val heldSegments = mutableListOf<SonioxSegment>()
    private var status = Status.IDLE
    private var message = "ממתין להתחלת התמלול"
    private var transcriber: SonioxTranscriber? = null
    /**
     * Stops a second connect within one connection attempt; cleared by each start command and each
     * retry.
     */
    private var connectRequested = false
    private var authorizing: CancelTokenRequest? = null
    private var capturing = false
    private var recordingCallback: SonioxRecordingCallback? = null
    private val hiddenTimeout = BackgroundCaptionTimeout()
    private val networks = ValidatedNetworkTracker<Network>()

    /**
     * Stops the session only when the remaining time is exactly zero; a null remaining, as after
     * clear, leaves it running.
     */
    private val timeoutCheck = Runnable {
        if (hiddenTimeout.remaining(SystemClock.elapsedRealtime()) == 0L) stopTranscription()
    }

    /**
     * Runs on a connectivity thread, so it only updates the tracker there and posts the
     * transcriber call to the main thread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // A network that is not yet both internet-capable and validated is ignored, so a
            // half-ready network does not trigger a reconnect.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            ) return
            val change = networks.validated(network)
            if (change == ValidatedNetworkChange.UNCHANGED) return
            // True tells the transcriber that another network took over; any other change passes
            // false.
            handler.post { transcriber?.networkRestored(change == ValidatedNetworkChange.REPLACED) }
        }

        override fun onLost(network: Network) {
            networks.lost(network)
        }
    }

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTranscription()
            return START_NOT_STICKY
        }
        // A repeated start while a session runs changes nothing, so no second transcriber is
        // built.
        if (running) return START_NOT_STICKY
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        running = true
        // The gain is read once per session into the shared meter, which the capture thread reads
        // for every chunk.
        SonioxGainMeter.gainTenths = getSharedPreferences("settings", MODE_PRIVATE).getInt(SonioxGainMeter.PREFERENCE, 0)
        // onError, onConnected and onDisconnected move to the main thread before touching service
        // state. The server-wait text rounds the delay up to whole seconds: 1500 ms shows 2 and
        // 2001 ms shows 3.
        transcriber = SonioxTranscriber(
            context = this,
            tokenProvider = tokenSetup.provider,
            proxyAccess = tokenSetup::proxyAccess,
            onSegments = ::deliver,
            // An error from a session that has already ended is not reported.
            onError = { onMain { if (running) report(Status.ERROR, it) } },
            onConnected = { onMain(::startCapture) },
            onDisconnected = {
                onMain {
                    stopCapture()
                    // Only a drop from a live state is shown as reconnecting; a drop while still
                    // connecting or after an error keeps the status it had.
                    if (running && (status == Status.LISTENING || status == Status.MICROPHONE_BUSY)) {
                        report(Status.CONNECTING, "החיבור אבד. מתחבר מחדש...")
                    }
                }
            },
            onTokenIssue = { issue ->
                report(Status.ERROR, issue.message)
                stopTranscription(null)
                listener?.onIssue(issue)
            },
            onServerWait = { delayMs ->
                report(Status.CONNECTING, "השרת ביקש להמתין. ניסיון חיבור נוסף בעוד ${(delayMs + 999) / 1000} שניות.")
            },
        )
        // A new session must authorize afresh, so the flag left by any earlier session is cleared.
        connectRequested = false
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
        // The network callback is registered before this report, so network changes during
        // authorization already reach the transcriber.
        report(Status.CONNECTING, CONNECTING_MESSAGE)
        return START_NOT_STICKY
    }

    /**
     * Replaces any earlier listener without telling it. It then replays the last status and any
     * held segments so a returning screen catches up; the held list is copied before it is
     * cleared.
     */
    fun attach(listener: Listener) {
        this.listener = listener
        listener.onStatus(status, message)
        if (heldSegments.isNotEmpty()) {
            listener.onSegments(heldSegments.toList())
            heldSegments.clear()
        }
    }

    /** Segments the screen had not finished yet are kept for the next screen. */
    fun detach(listener: Listener, pending: List<SonioxSegment> = emptyList()) {
        // A screen that is no longer the attached one cannot detach the current one, and its
        // pending segments are dropped.
        if (this.listener !== listener) return
        this.listener = null
        heldSegments.addAll(pending)
    }

    fun setCaptionScreenVisible(listener: Listener, visible: Boolean) {
        if (this.listener !== listener) return
        handler.removeCallbacks(timeoutCheck)
        if (visible) {
            hiddenTimeout.clear()
        } else if (running) {
            val now = SystemClock.elapsedRealtime()
            hiddenTimeout.hide(now)
            // With a null remaining, the check is posted with no delay.
            handler.postDelayed(timeoutCheck, hiddenTimeout.remaining(now) ?: 0L)
        }
    }

    /**
     * Cheap once asked: a start already sent or a connection already requested returns at once.
     * A lease prepared at launch stands in for the start request. Only a start the licence server
     * grants lets the transcriber connect; a refusal ends the session with the server's reason.
     */
    fun authorizeOriginalConnection(activity: Activity) {
        // Does nothing before a start or after a stop, when there is no transcriber.
        val current = transcriber ?: return
        // Repeated CONNECTING answers from the screen are therefore harmless: only the first call
        // in an attempt does any work.
        if (!running || connectRequested || authorizing != null) return
        // takePrepared gets the signed-in user's uid, or null when signed out; when it returns
        // true, no licence request is sent.
        if (OriginalStvWarmup.takePrepared(FirebaseAuth.getInstance().currentUser?.uid)) return connect(current)
        authorizing = OriginalStvClient(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl()).request(activity, "start") { reply ->
            authorizing = null
            // A reply for a stopped session or a different transcriber is ignored. authorizing was
            // cleared first, so a later attempt may ask again.
            if (!running || transcriber !== current) return@request
            // Only a reply with no error and data.active true connects; missing data, a false flag
            // or an error end the session.
            if (reply.error == null && reply.data?.optBoolean("active") == true) connect(current)
            else stopTranscription(Status.ERROR, originalStvError(reply.error))
        }
    }

    private fun connect(current: SonioxTranscriber) {
        connectRequested = true
        current.connect(emptyList(), true, true)
    }

    fun retryConnection() {
        // Keeps the transcriber and the foreground service and closes only the current connection
        // and capture. It then reports CONNECTING so the screen authorizes again.
        if (!running) return
        authorizing?.cancel()
        authorizing = null
        stopCapture()
        transcriber?.close()
        connectRequested = false
        report(Status.CONNECTING, CONNECTING_MESSAGE)
    }

    /** Ends the session and reports [status] with [text]; a null status reports nothing. */
    fun stopTranscription(status: Status? = Status.STOPPED, text: String = "התמלול הופסק") {
        // The pending licence request is cancelled first, so its reply cannot connect a session
        // that is ending.
        authorizing?.cancel()
        authorizing = null
        stopCapture()
        transcriber?.close(finishStream = true)
        transcriber = null
        handler.removeCallbacks(timeoutCheck)
        hiddenTimeout.clear()
        // The callback was registered only by a start that set running, and unregistering a
        // callback that is not registered throws, so a second stop must skip it.
        if (running) {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        }
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // Reported last, after running is false, so the screen sees the final status of a session
        // that has already ended.
        status?.let { report(it, text) }
    }

    fun publishCaptureStatus() {
        if (!running) return
        when {
            silenced -> report(Status.MICROPHONE_BUSY, "אפליקציה אחרת משתמשת במיקרופון.")
            capturing -> report(Status.LISTENING, "מחובר לשירות התמלול")
            else -> report(Status.CONNECTING, CONNECTING_MESSAGE)
        }
    }

    private fun startCapture() {
        // A repeated onConnected during one capture does not open a second recorder.
        if (!running || capturing) return
        // At 16 kHz, mono, 16-bit, one second is 32 000 bytes, so the 3200-byte floor gives at
        // least 100 ms per read.
        val size = maxOf(
            AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            3200,
        )
        val microphone = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                size,
            ).also {
                // A recorder that failed to initialize throws here and is reported like any other
                // capture failure.
                check(it.state == AudioRecord.STATE_INITIALIZED)
                it.startRecording()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Capture failed: ${e::class.java.simpleName}")
            report(Status.ERROR, "המיקרופון אינו זמין. בדוק הרשאה וגישה למיקרופון ונסה שוב.")
            return
        }
        // The generation moves only after the recorder is running, so a failed start leaves it as
        // it was.
        val generation = ++captureGeneration
        capturing = true
        silenced = false
        val callback = SonioxRecordingCallback(generation, this)
        recordingCallback = callback
        (getSystemService(AUDIO_SERVICE) as AudioManager).registerAudioRecordingCallback(callback, handler)
        publishCaptureStatus()
        val gain = SonioxInputGain()
        thread(name = "caption-capture") {
            val buffer = ByteArray(size)
            try {
                // stopCapture or a newer capture moves the generation, which ends this loop after
                // the read in progress; the check after the read keeps a late chunk from being
                // sent.
                while (generation == captureGeneration) {
                    val read = microphone.read(buffer, 0, size)
                    // A negative count is an AudioRecord error code and ends the capture; zero
                    // just reads again.
                    if (read < 0 || generation != captureGeneration) break
                    if (read == 0) continue
                    // A copy, so the next read into the shared buffer cannot change a chunk
                    // already handed to the transcriber.
                    val chunk = buffer.copyOf(read)
                    // A non-null result from the gain stage becomes the level the meter shows.
                    gain.apply(chunk, SonioxGainMeter.gainTenths, SystemClock.elapsedRealtime(), SonioxGainMeter.quietCheck)
                        ?.let { SonioxGainMeter.level = it }
                    transcriber?.sendAudio(chunk)
                }
            } finally {
                microphone.stop()
                microphone.release()
            }
        }
    }

    private fun stopCapture() {
        // Stopping does not touch the recorder: it moves the generation, and the capture thread,
        // which owns the recorder, stops and releases it after its current read.
        if (!capturing) return
        captureGeneration++
        capturing = false
        recordingCallback?.let { (getSystemService(AUDIO_SERVICE) as AudioManager).unregisterAudioRecordingCallback(it) }
        recordingCallback = null
    }

    private fun deliver(segments: List<SonioxSegment>) {
        val current = listener
        // With no screen attached, interim segments are dropped and only finals are held.
        if (current != null) current.onSegments(segments) else heldSegments.addAll(segments.filter { it.isFinal })
    }

    /**
     * Status and message are stored even with no listener, so attach can replay them.
     */
    private fun report(next: Status, text: String) = onMain {
        status = next
        message = text
        listener?.onStatus(next, text)
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline, which keeps reports in call order; elsewhere
        // it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    private fun notification(): Notification {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not change its importance, so repeating this
        // on each start is harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "תמלול ברקע", NotificationManager.IMPORTANCE_LOW))
        // SINGLE_TOP reuses a caption screen already on top of its task instead of stacking
        // another one.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, CloudSpeechActivity::class.java)
                .putExtra(CloudSpeechActivity.RETURN_TO_RUNNING_SESSION, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Request code 1 keeps this intent apart from the open intent's 0.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, SonioxMicrophoneService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("תמלול פעיל")
            .setContentText("הקש לחזרה למסך התמלול")
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null as Icon?, "עצור", stop).build())
            .build()
    }

    override fun onDestroy() {
        if (running) stopTranscription()
        tokenSetup.close()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "STV_MIC_SERVICE"
        const val CHANNEL = "captions"
        const val NOTIFICATION_ID = 1
        const val ACTION_STOP = "il.co.mimelor.smartglasses.STOP_CAPTIONS"
        const val CONNECTING_MESSAGE = "מתחבר לשירות התמלול"
    }
}
