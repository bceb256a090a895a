/*
 * Runs a full-screen live caption screen. It captures speech, receives transcribed segments,
 * translates final segments into the display language when their detected language differs, and
 * renders the recent lines colored per speaker. There are two modes, chosen by backgroundSoniox.
 * When it is true, a bound SonioxMicrophoneService owns capture and streaming and reports back
 * through microphoneListener. Otherwise the activity owns a SonioxTranscriber and its own
 * AudioRecord thread, plus a watchdog and network-driven reconnects. Final segments queue in
 * pendingSonioxSegments and are finished one at a time into finalLines and historyLines, and
 * updateCaption rebuilds the caption on the UI thread. The counters microphoneGeneration,
 * sonioxTextGeneration and translationRequestId let late callbacks from worker threads be
 * discarded after a stop, reset or newer request.
 */
package il.co.mimelor.smartglasses

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.OneShotPreDrawListener

import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.abs

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray

class CloudSpeechActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra read in onCreate; when true, backgroundStartAllowed becomes false, so
         * reopening the screen onto a running session only reattaches to it and never starts a
         * second one.
         */
        const val RETURN_TO_RUNNING_SESSION = "returnToRunningSonioxSession"
    }

    private lateinit var resultText: TextView
    private lateinit var soundIndicator: TextView
    private lateinit var languageIndicator: TextView
    private lateinit var connectionDot: TextView
    private lateinit var connectionStatusText: TextView
    private lateinit var transcriptScroll: ScrollView
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL on the transcript; while set, updateCaption
     * and refreshSpeakerColors skip the live rebuild so the text does not jump under the finger.
     */
    private var touchingTranscript = false
    /**
     * True from onResume to onStop; startStreaming and restartStreaming return early while false,
     * and the value is forwarded to the microphone service through setCaptionScreenVisible.
     */
    private var transcriptionVisible = false
    /**
     * Constant true: the status text view stays hidden, the connection state is shown only by the
     * dot colour and its details dialog, and showTranscriptionNotice never overwrites the caption
     * text.
     */
    private val subtitleOnly = true
    /**
     * Set just before startForegroundService and cleared by any non-IDLE status, a failed start or
     * a service disconnect; while set, startBackgroundSoniox refuses a second start and Back moves
     * the task to the background instead of finishing.
     */
    private var backgroundStartPending = false
    /**
     * Once set (service STOPPED, ERROR with the service not running, or the stop button),
     * startBackgroundSoniox refuses to start again until the retry button in the details dialog
     * clears it.
     */
    private var backgroundStartSuppressed = false
    /**
     * Gates the rate-limited STV_CAPTIONS diagnostics and the rerender on return; it simply
     * follows backgroundSoniox.
     */
    private val captionResumeDiagnostics get() = backgroundSoniox
    /**
     * Volatile because the capture thread reads it in its loop condition while the UI thread sets
     * it.
     */
    @Volatile private var isStreaming = false
    /**
     * Incremented by every translateText call; a finished request delivers its translation only if
     * no newer request has started since.
     */
    @Volatile private var translationRequestId = 0
    /**
     * Starting at -2000 lets the first log pass the 2-second throttle at once: with now = 0, 0 -
     * (-2000) = 2000 >= 2000.
     */
    private var lastCaptionBatchLog = -2_000L
    private var lastCaptionRenderLog = -2_000L
    /**
     * Set in onStop and consumed by onResume to force one rerender, clear a stale touch flag and
     * log the resume state.
     */
    private var returningToCaptions = false
    private lateinit var connectivityManager: ConnectivityManager
    private var networkAvailable = false
    /**
     * Remembers which validated network is current, so delayed reconnect work can tell whether the
     * network that triggered it has since been replaced.
     */
    private val validatedNetworks = ValidatedNetworkTracker<Network>()

    /**
     * The notification permission is requested only once per activity instance; after that
     * startBackgroundSoniox shows a notice instead.
     */
    private var notificationPermissionRequested = false
    private var microphoneService: SonioxMicrophoneService? = null
    private var microphoneBound = false
    /**
     * Allows one automatic microphone restart after a capture failure; reset on every onResume.
     */
    private var microphoneRetried = false
    private var sonioxConnected = false
    /**
     * Set when the transcriber reports the device-blocked status text; startStreaming then refuses
     * to connect and updateCaption keeps showing the blocked notice.
     */
    private var deviceBlocked = false
    /**
     * Last notice text, shown by the connection dot's details dialog.
     */
    private var connectionDetails = "מתחבר לשירות התמלול"
    private val client = OkHttpClient()
    private lateinit var prefs: SharedPreferences
    private lateinit var speakerColors: SpeakerColorStore
    private var reverseTranslation = false
    private var displayLanguage = "he"
    private var speechLanguage = "he"
    /**
     * Translation cache keyed by text plus "_" plus target language, for example "hello_he"; a hit
     * answers synchronously without a network call.
     */
    private val translateCache = ConcurrentHashMap<String, String>()
    private val googleTranslateUrl =
        "https://translate.googleapis.com/translate_a/single"
    /**
     * Fixed when the activity is built from TranscriptionEngineSelection.active; it selects the
     * Soniox rendering and capture branches throughout.
     */
    private val useSoniox = TranscriptionEngineSelection.active ==
        TranscriptionEngine.SONIOX
    /**
     * False when the activity is recreated from saved state, when it returns to a running session,
     * or after stopAndReturnToStart; it stops startBackgroundSoniox from launching the service.
     */
    private var backgroundStartAllowed = true
    private val backgroundSoniox get() = useSoniox && BuildConfig.SONIOX_MICROPHONE_SERVICE
    /**
     * Receives service callbacks in background mode: it mirrors the service's running state into
     * isStreaming, colors the dot by status, releases the service on STOPPED, and routes segments
     * into the shared caption pipeline.
     */
    private val microphoneListener: SonioxMicrophoneService.Listener = object : SonioxMicrophoneService.Listener {
        override fun onStatus(
            status: SonioxMicrophoneService.Status,
            message: String,
        ) {
            val service = microphoneService ?: return
            isStreaming = service.running
            sonioxConnected = status == SonioxMicrophoneService.Status.LISTENING
            // Any status other than IDLE shows the service has acted on the start request, so a
            // new start may be attempted later.
            if (status != SonioxMicrophoneService.Status.IDLE) backgroundStartPending = false
            // && binds tighter than ||, so STOPPED always suppresses restarts, while ERROR
            // suppresses them only when the service is no longer running.
            if (
                status == SonioxMicrophoneService.Status.STOPPED ||
                status == SonioxMicrophoneService.Status.ERROR && !service.running
            ) {
                backgroundStartSuppressed = true
            }
            // Green means listening; yellow covers connecting, a busy microphone and idle; red
            // covers error and stopped. setConnectionColor maps these exact values back to status
            // words.
            val color = when (status) {
                SonioxMicrophoneService.Status.LISTENING -> 0xFF00FF00.toInt()
                SonioxMicrophoneService.Status.CONNECTING,
                SonioxMicrophoneService.Status.MICROPHONE_BUSY,
                SonioxMicrophoneService.Status.IDLE -> 0xFFFFFF00.toInt()
                SonioxMicrophoneService.Status.ERROR,
                SonioxMicrophoneService.Status.STOPPED -> 0xFFFF0000.toInt()
            }
            showTranscriptionNotice(message, color)
            // On STOPPED the activity lets the service go: it cancels a pending resume, detaches,
            // unbinds and clears the reference, so a later retry must rebind through
            // bindCaptionMicrophone.
            if (status == SonioxMicrophoneService.Status.STOPPED) {
                watchdogHandler.removeCallbacks(resumeStreaming)
                persistHistoryIfAllowed()
                service.detach(this)
                if (microphoneBound) unbindService(microphoneBinding)
                microphoneBound = false
                microphoneService = null
            } else if (status == SonioxMicrophoneService.Status.CONNECTING) {
                // Each CONNECTING report passes this activity to the service's
                // authorizeOriginalConnection.
                service.authorizeOriginalConnection(this@CloudSpeechActivity)
            }
        }

        override fun onSegments(segments: List<SonioxSegment>) {
            displaySonioxSegments(segments)
        }

        // Issues are shown only while a service is attached; the dialog's retry action calls
        // startStreaming.
        override fun onIssue(issue: TokenProviderIssue) {
            val setup = microphoneService?.tokenSetup ?: return
            setup.showIssue(this@CloudSpeechActivity, issue) { startStreaming() }
        }
    }

    /**
     * Binding starts in onCreate, so the connection may arrive after onResume; attaching here and
     * starting when already visible covers either order.
     */
    private val microphoneBinding = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            binder: IBinder,
        ) {
            val service = (binder as SonioxMicrophoneService.LocalBinder).service
            microphoneService = service
            service.attach(microphoneListener)
            service.setCaptionScreenVisible(microphoneListener, transcriptionVisible)
            if (transcriptionVisible) startStreaming()
        }

        // Clears the connection state so the dot and the details dialog reflect the lost service;
        // microphoneBound is left unchanged here.
        override fun onServiceDisconnected(name: ComponentName) {
            microphoneService = null
            backgroundStartPending = false
            isStreaming = false
            sonioxConnected = false
            showTranscriptionNotice(
                "שירות המיקרופון נותק.",
                0xFFFF0000.toInt(),
            )
        }
    }

    private var sonioxTranscriber: SonioxTranscriber? = null
    /**
     * Token-provider errors are reported as red notices.
     */
    private val tokenProviderSetup = SonioxTokenProviderSetup {
        showTranscriptionNotice(it, 0xFFFF0000.toInt())
    }
    /**
     * Guards microphoneLoopRunning and microphoneGeneration, which both the UI thread and the
     * capture thread read and change.
     */
    private val microphoneLock = Any()
    private var microphoneLoopRunning = false

    /**
     * Each increment retires the current capture loop: the thread snapshots the value at start and
     * exits when it no longer matches.
     */
    private var microphoneGeneration = 0
    private var lastNoiseTime = 0L

    /**
     * Throttles the sound label to at most one update every 300 ms.
     */
    private var lastSoundCheckTime = 0L
    /**
     * At 16000 Hz, mono, 16-bit, audio arrives at 32000 bytes per second, so the 3200-byte minimum
     * read buffer holds about 100 ms.
     */
    private val sampleRate = 16000
    /**
     * finalLines and finalLineSpeakers are parallel lists (line i was spoken by speaker i);
     * updateCaption zips them, so they must grow and shrink together.
     */
    private val finalLines = mutableListOf<String>()

    private val finalLineSpeakers = mutableListOf<Int>()

    /**
     * -1 means no speaker, which renders in the plain text colour.
     */
    private var interimSpeaker = -1
    /**
     * historyLines and historySpeakerIds are parallel too; complete caps them at 200 entries by
     * dropping the oldest pair, and the save button pairs them by index.
     */
    private val historyLines = mutableListOf<String>()

    private val historySpeakerIds = mutableListOf<Int>()

    private var interimLine = ""

    // Maps Soniox speaker labels to stable speaker indices.
    private val sonioxSpeakers = SonioxSpeakerMap()

    /**
     * Replaced wholesale by each segment batch and drawn after the final lines, so interim text
     * never accumulates.
     */
    private var sonioxInterimSegments = listOf<Pair<String, Int>>()
    /**
     * FIFO of final segments waiting to be translated and appended, each with its speaker index.
     */
    private val pendingSonioxSegments =
        ArrayDeque<Pair<SonioxSegment, Int>>()

    /**
     * Non-null while one final segment is in translation; this serialises completion so finals
     * appear in arrival order even when translations take different times.
     */
    private var processingSonioxSegment: SonioxSegment? = null
    /**
     * Bumped by clearPendingSonioxText so completions started before a reset are dropped instead
     * of appended.
     */
    private var sonioxTextGeneration = 0
    /**
     * Speech-start estimates for the latency probes; each measured flag makes its probe record at
     * most once per activity.
     */
    private var partialSpeechStart: Long? = null
    private var finalSpeechStart: Long? = null
    private var measuredPartialCaption = false
    private var measuredFinalCaption = false
    /**
     * Prevents stacking several pre-draw listeners while one measurement is waiting for a frame.
     */
    private var captionFramePending = false

    /**
     * Decides whether the caption follows the live bottom or stays where the user scrolled to read
     * history.
     */
    private val transcriptViewport = TranscriptViewport()

    /**
     * Main-thread handler shared by the watchdog, delayed resumes, microphone retries and posting
     * the next segment; stopStreaming removes its callbacks.
     */
    private val watchdogHandler = Handler(Looper.getMainLooper())
    private val resumeStreaming = Runnable { startStreaming() }
    private val retryMicrophone = Runnable { startMicrophoneLoop() }

    /**
     * Callbacks arrive on a ConnectivityManager thread, so all view work inside is wrapped in
     * runOnUiThread.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                if (!backgroundSoniox) {
                    if (
                        this@CloudSpeechActivity::connectionDot.isInitialized &&
                        !sonioxConnected
                    ) {
                        setConnectionColor(0xFFFFFF00.toInt())
                    }
                }
            }
        }
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            // Only networks with both INTERNET and VALIDATED count; a network that loses
            // validation is reported as UNCHANGED here, not as lost.
            val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val change = if (validated) {
                validatedNetworks.validated(network)
            } else {
                ValidatedNetworkChange.UNCHANGED
            }
            // Repeated capability callbacks for the already-current network produce UNCHANGED and
            // stop here.
            if (change == ValidatedNetworkChange.UNCHANGED) return
            networkAvailable = true
            // FIRST marks the first validated network of the session; any later different network
            // marks a replacement.
            TrialPerformance.mark(
                if (change == ValidatedNetworkChange.FIRST)
                    StartupStage.NETWORK_INITIAL
                else StartupStage.NETWORK_REPLACE,
            )
            runOnUiThread {
                if (backgroundSoniox) return@runOnUiThread
                if (
                    this@CloudSpeechActivity::connectionDot.isInitialized &&
                    !sonioxConnected
                ) {
                    setConnectionColor(0xFFFFFF00.toInt())
                }
                if (isStreaming) {
                    // Waits 1.5 s, then rechecks that the network is still current and streaming
                    // is still on, so a quick run of network switches acts only on the last one.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (
                            !networkAvailable ||
                            !isStreaming ||
                            validatedNetworks.current != network
                        ) {
                            return@postDelayed
                        }
                        // The Soniox transcriber is told whether the network was replaced; without
                        // Soniox only a replacement forces a full restart.
                        if (useSoniox) {
                            sonioxTranscriber?.networkRestored(
                                change == ValidatedNetworkChange.REPLACED,
                            )
                        } else if (change == ValidatedNetworkChange.REPLACED) {
                            restartStreaming()
                        }
                    }, 1500)
                }
            }
        }
        override fun onLost(network: Network) {
            // Only a loss the tracker reports as relevant clears networkAvailable; other networks
            // going away are ignored.
            if (!validatedNetworks.lost(network)) return
            networkAvailable = false
            runOnUiThread {
                if (backgroundSoniox) return@runOnUiThread
                if (this@CloudSpeechActivity::connectionDot.isInitialized) {
                    setConnectionColor(0xFFFF0000.toInt())
                }
                if (this@CloudSpeechActivity::resultText.isInitialized) {
                    // With an empty transcript the no-internet notice is shown; otherwise the
                    // existing lines are simply redrawn.
                    if (historyLines.isEmpty()) {
                        showTranscriptionNotice("אין חיבור לאינטרנט...")
                    } else {
                        updateCaption()
                    }
                }
            }
        }
    }
    /**
     * Reposts itself every 10 s until stopStreaming removes it. Without Soniox, 30 s with no
     * transcript forces a restart: a last transcript at t = 0 with checks at 10, 20, 30 and 40 s
     * restarts at the 40 s check, since 30000 > 30000 is false.
     */
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            if (!useSoniox && isStreaming && System.currentTimeMillis() - lastTranscriptTime > 30000) {
                restartStreaming()
            }
            watchdogHandler.postDelayed(this, 10000)
        }
    }
    /**
     * Refreshed on every non-empty segment batch and on each startStreaming; the watchdog measures
     * silence from it.
     */
    private var lastTranscriptTime = System.currentTimeMillis()

    /**
     * Only speaker-colour keys trigger a repaint; other settings are read on the next rebuild.
     */
    private val speakerColorListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (SpeakerColorStore.isColorKey(key)) {
                runOnUiThread { refreshSpeakerColors() }
            }
        }
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request 101 is the notification permission asked by startBackgroundSoniox; a grant
        // retries the start.
        if (requestCode == 101) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startStreaming()
            } else {
                showTranscriptionNotice(
                    "יש לאפשר התראות כדי להציג את בקרת העצירה של תמלול הרקע.",
                    0xFFFF0000.toInt(),
                )
            }
            return
        }
        // Request 100 is the microphone permission asked in onCreate; a grant wipes the restored
        // transcript and pending text before streaming starts, while a denial does nothing here.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                historyLines.clear()
                finalLines.clear()
                historySpeakerIds.clear()
                finalLineSpeakers.clear()
                clearPendingSonioxText()
                interimLine = ""
                HistoryActivity.setHistoryText("")

                startStreaming() }
        }
    }

    /**
     * Switches the viewport to history mode; the diagnostic log fires only on the transition away
     * from live.
     */
    private fun readingHistory() {
        if (
            captionResumeDiagnostics && transcriptViewport.followsLive
        ) {
            Log.d("STV_CAPTIONS", "viewport=history")
        }
        transcriptViewport.beginReading()
    }

    /**
     * The gap below the visible area is the content's bottom minus (scrollY + height - bottom
     * padding). With a child bottom of 2000, scrollY 1200, height 800 and padding 0, the gap is 0,
     * within the 8 dp threshold (22 px at density 2.75), so the viewport returns to live and the
     * text is rebuilt.
     */
    private fun resumeAtBottom(scroll: ScrollView) {
        val child = scroll.getChildAt(0)
        val distanceFromBottom = (
            (child?.getBottom() ?: 0) -
                (scroll.getScrollY() + scroll.getHeight() -
                    scroll.getPaddingBottom())
            )
        val density = scroll.getResources().getDisplayMetrics().density
        if (
            transcriptViewport.resumeAtBottom(
                distanceFromBottom,
                (density * 8).toInt(),
            )
        ) {
            updateCaption()
        }
    }
    /**
     * Order matters: the network callback and prefs come before the transcriber, and the views
     * before the first render. The saved transcript is restored while building the controls, then
     * the clock starts, and finally background binding and the microphone permission check run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TrialPerformance.mark(StartupStage.ACTIVITY_CREATED)
        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        // Follows the system default network, so switching from Wi-Fi to mobile data shows up as a
        // replacement.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        prefs = getSharedPreferences("settings", MODE_PRIVATE)
        speakerColors = speakerColorStore(prefs)
        prefs.registerOnSharedPreferenceChangeListener(speakerColorListener)

        displayLanguage = prefs.getString("displayLanguageCode", "he") ?: "he"
        speechLanguage = prefs.getString("speechLanguageCode", "he") ?: "he"
        // A transcriber is created only when the service does not own streaming; in background
        // mode it stays null and every sonioxTranscriber?. call is skipped.
        if (!backgroundSoniox) sonioxTranscriber =
            SonioxTranscriber(
                context = this,
                tokenProvider =
                    tokenProviderSetup.provider,
                proxyAccess =
                    tokenProviderSetup::proxyAccess,
                onSegments = ::displaySonioxSegments,
                onError = { message ->
                    Log.e("SONIOX", "Transcription connection error")
                    if (subtitleOnly) showTranscriptionNotice(
                        message, 0xFFFF0000.toInt(),
                    )

                    if (
                        message == "המכשיר חסום"
                    ) {
                        // A specific status message marks the device blocked; streaming stops and
                        // the support notice replaces the status text.
                        deviceBlocked = true

                        runOnUiThread {
                            stopStreaming()

                            showTranscriptionNotice(
                                "השירות אינו פעיל.\n" +
                                        "אנא פנה לתמיכה:\n" +
                                        "WhatsApp: 050-000-0000\n" +
                                        "טלפון: 050-000-0001\n" +
                                        "לאחר שחרור המכשיר, צא מהאפליקציה והפעל אותה מחדש."
                            )
                        }
                    }

                    if (
                        message == "המכשיר פעיל"
                    ) {
                        // The matching active status message lifts the block and starts streaming
                        // again.
                        deviceBlocked = false

                        runOnUiThread {
                            startStreaming()
                        }
                    }
                },
                onConnected = {
                    Log.d("SONIOX", "Connected")
                    runOnUiThread {
                        // The microphone starts only after the socket connects, and only if
                        // streaming was not stopped in the meantime.
                        if (useSoniox && isStreaming) {
                            sonioxConnected = true
                            startMicrophoneLoop()
                        }
                    }
                },
                onDisconnected = {
                    Log.d("SONIOX", "Disconnected")
                    runOnUiThread {
                        // Invalidating the generation makes the capture thread exit; a reconnect
                        // later starts a fresh loop.
                        sonioxConnected = false
                        invalidateMicrophoneLoop()
                        if (transcriptionVisible && isStreaming) {
                            setConnectionColor(0xFFFFFF00.toInt())
                        }
                    }
                },
                onTokenIssue = { issue ->
                    runOnUiThread {
                        // Streaming stops before the issue dialog appears, and its retry action
                        // restarts it.
                        stopStreaming()
                        tokenProviderSetup.showIssue(this, issue) {
                            startStreaming()
                        }
                    }
                },
                onServerWait = { delayMs ->
                    runOnUiThread {
                        if (isStreaming) {
                            setConnectionColor(0xFFFFFF00.toInt())
                            showTranscriptionNotice(
                                "השרת ביקש להמתין; ייתכן שחיבור קודם עדיין נסגר.\n" +
                                    "ניסיון חיבור נוסף בעוד ${
                                        (delayMs + 999) / 1000
                                    } שניות. אין צורך להפעיל מחדש."
                            )
                        }
                    }
                },
            )

        Log.d("TRANSLATE", "displayLanguage = $displayLanguage")
        Log.d("TRANSLATE", "speechLanguage = $speechLanguage")
        Log.d("TRANSLATE", "Loaded displayLanguage = $displayLanguage")
        // Only the colour values settings write change the initial colour; anything else gives
        // white. Bold follows the textBold switch.
        val savedTextColor = prefs.getString("textColor", "white") ?: "white"
        val savedTextBold = prefs.getBoolean("textBold", false)

        // textSize may be stored as a float or as a string; reading the wrong type throws
        // ClassCastException, so the string is parsed instead, with 32 as the fallback.
        val savedTextSize = try {
            prefs.getFloat("textSize", 32f)
        } catch (e: ClassCastException) {
            prefs.getString("textSize", "32")?.toFloatOrNull() ?: 32f
        }
        // Keeps the display on while the caption screen is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Caption view; its initial size and typeface are replaced by updateCaption on every
        // render.
        resultText =
            TextView(this).apply {
                id =
                    R.id.transcriptCaptionText

                textSize = 22f
                setTextColor(
                    when (savedTextColor) {
                        "yellow" ->
                            Color.YELLOW

                        "red" ->
                            Color.RED

                        "green" ->
                            Color.GREEN

                        else ->
                            Color.WHITE
                    },
                )
                setTypeface(
                    null,
                    if (
                        savedTextBold
                    ) {
                        Typeface.BOLD
                    } else {
                        Typeface.NORMAL
                    },
                )

                setBackgroundColor(Color.BLACK)

                gravity =
                    Gravity.TOP
                textAlignment =
                    View.TEXT_ALIGNMENT_VIEW_START
                textDirection =
                    View.TEXT_DIRECTION_FIRST_STRONG

                minLines = 1
                maxLines =
                    Int.MAX_VALUE

                setPadding(
                    40,
                    40,
                    40,
                    100,
                )
            }
        // Hidden in subtitle-only mode, where the dot alone carries the status.
        connectionStatusText =
            TextView(this).apply {
                text =
                    "🟠 מתחבר... / CONNECTING"

                textSize = 14f

                setTextColor(
                    0xFFFFFF00.toInt(),
                )

                gravity =
                    Gravity.END or
                            Gravity.TOP

                if (subtitleOnly) {
                    visibility = View.GONE
                }
            }

        // In subtitle-only mode the dot is focusable and opens the connection details on tap.
        connectionDot =
            TextView(this).apply {
                id =
                    R.id.transcriptionConnectionDot
                text = "●"
                textSize = 20f

                setTextColor(
                    if (!subtitleOnly) {
                        0xFF00FF00.toInt()
                    } else {
                        0xFFFFFF00.toInt()
                    },
                )

                gravity =
                    Gravity.CENTER

                if (subtitleOnly) {
                    isFocusable = true
                    contentDescription = "מצב החיבור. הקש לפרטים"
                    setOnClickListener { showConnectionDetails() }
                }
            }

        // The initial text is replaced on the clock runnable's first pass after onCreate.
        val batteryTimeText =
            TextView(this).apply {
                text =
                    "🔋100%   18:00"

                textSize = 18f

                setTextColor(
                    Color.WHITE,
                )

                gravity = Gravity.CENTER
            }
        // Opens settings; in background mode the extra tells settings that captions are still
        // running.
        val settingsButton =
            TextView(this).apply {
                text = "⚙"
                textSize = 28f

                setTextColor(
                    Color.WHITE,
                )

                gravity =
                    Gravity.CENTER

                setOnClickListener {
                    persistHistoryIfAllowed()
                    startActivity(
                        Intent(
                            this@CloudSpeechActivity,
                            SettingsActivity::class.java,
                        ).also {
                            if (backgroundSoniox) it.putExtra("returnToActiveCaptions", true)
                        },
                    )
                }
            }
        // Reset clears both line lists and pending text (bumping the text generation so in-flight
        // translations are dropped), removes the saved session, and returns the view to live.
        val resetButton =
            TextView(this).apply {
                text = "🆕"
                textSize = 24f

                setTextColor(
                    Color.WHITE,
                )

                gravity =
                    Gravity.CENTER

                setOnClickListener {
                    historyLines.clear()
                    transcriptViewport.returnToLive()
                    historySpeakerIds.clear()
                    finalLines.clear()
                    finalLineSpeakers.clear()
                    clearPendingSonioxText()
                    interimSpeaker =
                        -1
                    interimLine =
                        ""

                    prefs
                        .edit()
                        .remove(
                            "lastSessionHistory",
                        )
                        .apply()

                    updateCaption()
                }
            }
        // Saves the history as "<name>_dd-MM-yyyy_HH-mm.txt" in a SmartGlasses folder under the
        // app's external files directory; a blank name falls back to a default, and saving twice
        // with the same name in the same minute overwrites the file.
        val saveButton =
            TextView(this).apply {
                text = "💾"
                textSize = 24f

                setTextColor(
                    Color.WHITE,
                )

                gravity =
                    Gravity.CENTER

                setOnClickListener {
                    if (
                        historyLines.isEmpty()
                    ) {
                        Toast.makeText(
                            this@CloudSpeechActivity,
                            "אין עדיין תמלול לשמירה",
                            Toast.LENGTH_SHORT,
                        ).show()

                        return@setOnClickListener
                    }

                    val input =
                        EditText(this@CloudSpeechActivity).apply {
                            hint =
                                "שם הקובץ"

                            gravity =
                                Gravity.CENTER
                        }

                    AlertDialog.Builder(
                        this@CloudSpeechActivity,
                    )
                        .setTitle(
                            "שמירת תמלול",
                        )
                        .setView(
                            input,
                        )
                        .setPositiveButton(
                            "שמור",
                        ) { _, _ ->
                            val fileName =
                                input.text
                                    .toString()
                                    .trim()
                                    .ifBlank {
                                        "תמלול"
                                    }
                                    .replace(File.separatorChar, '-')

                            val timestamp =
                                SimpleDateFormat(
                                    "dd-MM-yyyy_HH-mm",
                                    Locale.getDefault(),
                                ).format(
                                    Date(),
                                )

                            val folder =
                                File(
                                    getExternalFilesDir(
                                        null,
                                    ),
                                    "SmartGlasses",
                                )

                            if (
                                !folder.exists()
                            ) {
                                folder.mkdirs()
                            }

                            val file =
                                File(
                                    folder,
                                    "${fileName}_$timestamp.txt",
                                )

                            val content =
                                historyLines
                                    .mapIndexed { i, line ->

                                        val speakerNumber =
                                            historySpeakerIds
                                                .getOrNull(i)

                                        // With Soniox any speaker index n >= 0 is labelled n + 1
                                        // (index 4 becomes speaker 5); otherwise only indices 0 to
                                        // 2 are numbered. Restored lines carry -1 and get the
                                        // generic label.
                                        if (
                                            useSoniox &&
                                            speakerNumber != null &&
                                            speakerNumber >= 0
                                        ) {
                                            "דובר ${
                                                speakerNumber + 1
                                            }: $line"
                                        } else {

                                            val speaker =
                                                when (
                                                    speakerNumber
                                                ) {
                                                    0 ->
                                                        "דובר 1"

                                                    1 ->
                                                        "דובר 2"

                                                    2 ->
                                                        "דובר 3"

                                                    else ->
                                                        "דובר"
                                                }

                                            "$speaker: $line"
                                        }
                                    }
                                    .joinToString(
                                        "\n\n",
                                    )

                            file.writeText(
                                content,
                            )
                            Toast.makeText(
                                this@CloudSpeechActivity,
                                "התמלול נשמר בהצלחה",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        .setNegativeButton(
                            "ביטול",
                            null,
                        )
                        .show()
                }
            }
        // History text is handed over through HistoryActivity's static setter before the activity
        // starts.
        val readButton =
            TextView(this).apply {
                text = "📜"
                textSize = 26f

                setTextColor(
                    Color.WHITE,
                )

                gravity =
                    Gravity.CENTER

                setOnClickListener {
                    HistoryActivity.setHistoryText(
                        historyLines.joinToString(
                            "\n\n",
                        ),
                    )

                    startActivity(
                        Intent(
                            this@CloudSpeechActivity,
                            HistoryActivity::class.java,
                        ),
                    )
                }
            }
        // The row is forced left-to-right so the buttons stay on the left and the status/clock on
        // the right even in an RTL locale; the gap shrinks to 8 in background mode to fit two more
        // buttons.
        val controlsRow =
            FrameLayout(this@CloudSpeechActivity).apply {
                val controlGap =
                    if (backgroundSoniox) 8 else 24
                layoutDirection =
                    View.LAYOUT_DIRECTION_LTR

                setPadding(
                    0,
                    0,
                    0,
                    16,
                )

                val leftButtons =
                    LinearLayout(this@CloudSpeechActivity).apply {
                        orientation =
                            LinearLayout.HORIZONTAL

                        gravity =
                            Gravity.CENTER_VERTICAL

                        layoutDirection =
                            View.LAYOUT_DIRECTION_LTR
                        addView(settingsButton)
                        addView(
                            resetButton,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                marginStart = controlGap
                            }
                        )

                        addView(
                            saveButton,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                marginStart = controlGap
                            },
                        )

                        addView(
                            readButton,
                            LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                            ).apply {
                                marginStart = controlGap
                            },
                        )

                        // Background mode adds Stop and Minimise; Minimise opens the home screen
                        // and leaves the service transcribing.
                        if (backgroundSoniox) {
                            val density = resources.displayMetrics.density
                            addControl(this, density, controlGap, "עצור", 0xFFB71C1C.toInt(), this@CloudSpeechActivity::stopAndReturnToStart)
                            addControl(this, density, controlGap, "מזער", 0xFF1565C0.toInt()) {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_MAIN,
                                    )
                                        .addCategory(
                                            Intent.CATEGORY_HOME,
                                        )
                                        .addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK,
                                        ),
                                )
                            }
                        }
                    }

                // Restores the saved session: every line becomes a history line, the last four
                // become visible finals, and all speakers are -1. Ten saved lines give 10 history
                // entries and 4 finals.
                val savedTranscript =
                    getSharedPreferences(
                        "settings",
                        MODE_PRIVATE,
                    ).getString(
                        "lastSessionHistory",
                        "",
                    ).orEmpty()

                if (
                    savedTranscript.isNotBlank()
                ) {
                    historyLines.clear()
                    finalLines.clear()
                    historySpeakerIds.clear()
                    finalLineSpeakers.clear()

                    val restoredLines =
                        savedTranscript
                            .lines()

                    historyLines.addAll(
                        restoredLines,
                    )

                    finalLines.addAll(
                        restoredLines
                            .takeLast(4),
                    )
                    historySpeakerIds.addAll(
                        List(
                            restoredLines.size,
                        ) { -1 },
                    )

                    finalLineSpeakers.addAll(
                        List(
                            finalLines.size,
                        ) { -1 },
                    )
                }

                val timeStatusRow =
                    LinearLayout(this@CloudSpeechActivity).apply {
                        orientation =
                            LinearLayout.HORIZONTAL

                        gravity =
                            Gravity.CENTER_VERTICAL

                        layoutDirection =
                            View.LAYOUT_DIRECTION_LTR
                        addView(
                            connectionStatusText,
                        )

                        addView(
                            connectionDot,
                        )

                        addView(
                            TextView(
                                this@CloudSpeechActivity,
                            ).apply {
                                text =
                                    "  "
                            },
                        )

                        addView(
                            batteryTimeText,
                        )
                    }
                addView(
                    leftButtons,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.START or
                                Gravity.CENTER_VERTICAL,
                    ),
                )
                addView(
                    timeStatusRow,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.END or
                                Gravity.CENTER_VERTICAL,
                    ),
                )
            }
        soundIndicator =
            TextView(this).apply {
                text =
                    "♪ מוזיקה"

                textSize =
                    12f

                setTextColor(
                    0xFFCCCCCC.toInt(),
                )
            }

        // The sound and language labels overlay the controls row 120 px from its top, at opposite
        // corners.
        controlsRow.addView(
            soundIndicator,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or
                        Gravity.START,
            ).apply {
                leftMargin =
                    4

                topMargin =
                    120
            },
        )

        languageIndicator =
            TextView(this).apply {
                text =
                    "אנגלית"

                textSize =
                    12f

                setTextColor(
                    0xFFCCCCCC.toInt(),
                )
            }

        controlsRow.addView(
            languageIndicator,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or
                        Gravity.END,
            ).apply {
                rightMargin =
                    4

                topMargin =
                    120
            },
        )
        // The scroll view tracks touches and scrolling to switch between following live captions
        // and reading history.
        transcriptScroll =
            ScrollView(
                this@CloudSpeechActivity,
            ).apply {
                isFillViewport =
                    true

                isVerticalScrollBarEnabled =
                    true

                addView(
                    resultText,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                    ),
                )
                var startY = 0f
                val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
                // Returning false leaves the ScrollView's own scrolling intact; the listener only
                // watches the gesture.
                setOnTouchListener { _, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            touchingTranscript =
                            true; startY = event.y
                        }
                        // Dragging the finger down by more than the touch slop (toward older
                        // lines) switches to history mode.
                        MotionEvent.ACTION_MOVE -> if (event.y > startY + touchSlop) readingHistory()
                        // On release a live view gets the rebuild it skipped during the touch; in
                        // history mode the bottom check is posted until the scroll settles.
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_UP,
                        -> {touchingTranscript =
                            false
                            if (
                                transcriptViewport.followsLive
                            ) {
                                updateCaption()
                            } else {
                                // Check the distance from the bottom once
                                // the scroll has settled.
                                post {
                                    resumeAtBottom(this)
                                }
                            }
                        }
                    }
                    false
                }
                // Any upward scroll during a touch enters history; in history mode every scroll,
                // including a fling's end, checks whether the bottom was reached again.
                setOnScrollChangeListener { _, _, y, _, oldY ->
                    if (touchingTranscript && y < oldY) readingHistory()
                    if (
                        !transcriptViewport.followsLive
                    ) {
                        resumeAtBottom(this)
                    }
                }
            }
        // Height 0 with weight 1 makes the transcript take all height left below the controls.
        setContentView(
            LinearLayout(
                this@CloudSpeechActivity,
            ).apply {
                orientation =
                    LinearLayout.VERTICAL

                gravity =
                    Gravity.TOP

                setBackgroundColor(
                    Color.BLACK,
                )

                setPadding(
                    24,
                    80,
                    24,
                    64,
                )

                addView(
                    controlsRow,
                )

                addView(
                    transcriptScroll,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f,
                    ),
                )
            },
        )
        // The first render shows any restored transcript before streaming begins.
        updateCaption()

        val handler =
            Handler(
                Looper.getMainLooper(),
            )

        // Updates the clock and battery text once a second by reposting itself on the main looper
        // until the screen is destroyed.
        handler.post(
            object : Runnable {
                override fun run() {
                    if (isDestroyed) return
                    val time =
                        SimpleDateFormat(
                            "HH:mm",
                            Locale.getDefault(),
                        ).format(
                            Date(),
                        )

                    val battery =
                        getBatteryPercent()

                    batteryTimeText.text =
                        "🔋$battery%   $time"

                    batteryTimeText
                        .textSize = 18f

                    handler.postDelayed(
                        this,
                        1000,
                    )
                }
            },
        )
        if (backgroundSoniox) {
            backgroundStartAllowed = savedInstanceState == null &&
                !intent.getBooleanExtra(RETURN_TO_RUNNING_SESSION, false)
            // While the service runs or a start is pending, Back only sends the task to the
            // background so transcription continues; otherwise it closes the screen.
            onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val service = microphoneService
                    if (service?.running == true || backgroundStartPending) moveTaskToBack(true) else finish()
                }
            })
            bindCaptionMicrophone()
            // bindService returned false, so no connection callback will arrive and the user is
            // told at once.
            if (!microphoneBound)
                showTranscriptionNotice("שירות המיקרופון אינו זמין.", 0xFFFF0000.toInt())
        }
        // Without the permission, request code 100 is asked and handled in
        // onRequestPermissionsResult; with it, visible finals are cleared only when nothing was
        // restored.
        if (
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.RECORD_AUDIO,
                ),
                100,
            )
        } else {
            if (!isRestarting) {
                if (
                    historyLines.isEmpty()
                ) {
                    finalLines.clear()
                }
            }

            interimLine =
                ""
        }
    }

    /**
     * Called from the transcriber or the service, possibly off the UI thread; the first-transcript
     * mark runs on the caller's thread and the rest hops to the UI thread.
     */
    internal fun displaySonioxSegments(segments: List<SonioxSegment>) {
        // Only a batch containing letters counts as the first transcript, so punctuation-only
        // segments are not measured.
        if (segments.any { segment -> segment.text.any { it.isLetter() } }) {
            TrialPerformance.mark(StartupStage.FIRST_TRANSCRIPT)
        }
        runOnUiThread {
            val now = SystemClock.elapsedRealtime()
            if (
                captionResumeDiagnostics && segments.isNotEmpty() &&
                now - lastCaptionBatchLog >= 2_000L
            ) {
                lastCaptionBatchLog = now
                Log.d(
                    "STV_CAPTIONS",
                    "received=${segments.size} finals=${segments.count { it.isFinal }} visible=$transcriptionVisible live=${
                        transcriptViewport.followsLive
                    } touching=$touchingTranscript",
                )
            }
            val interimSegments = mutableListOf<Pair<String, Int>>()
            for (segment in segments) {
                // The stored detected-speaker count only grows: index 2 with a stored count of 2
                // writes 3, while index 1 leaves it unchanged.
                val speakerIndex = sonioxSpeakers.indexFor(segment.speaker)
                if (speakerIndex >= prefs.getInt("sonioxDetectedSpeakerCount", 0)) {
                    prefs.edit().putInt("sonioxDetectedSpeakerCount", speakerIndex + 1).apply()
                }
                if (segment.isFinal) {
                    // A verified Hebrew corrections profile fixes the final text before it is shown.
                    pendingSonioxSegments.addLast(MotherProfiles.snapshot().apply(segment) to speakerIndex)
                } else {
                    interimSegments.add(segment.text to speakerIndex)
                }
            }
            sonioxInterimSegments = interimSegments
            // The earliest interim segment that carries an estimate supplies the partial-latency
            // start.
            partialSpeechStart = segments
                .firstOrNull { !it.isFinal && it.estimatedSpeechStart != null }
                ?.estimatedSpeechStart
            interimLine = interimSegments.joinToString("") { it.first }
            interimSpeaker = -1
            if (segments.isNotEmpty()) {
                lastTranscriptTime = System.currentTimeMillis()
            }
            updateCaption()
            // Rendering first shows the new interim text even while a final segment waits for
            // translation; then the next queued final starts if none is in flight.
            processNextSonioxSegment()
        }
    }

    /**
     * Guards run in order: visible screen, microphone permission, background delegation, device
     * block, already streaming, token readiness.
     */
    private fun startStreaming() {
        if (!transcriptionVisible || isFinishing || isDestroyed) return
        if (
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            showTranscriptionNotice("יש לאפשר גישה למיקרופון בהגדרות Android.", 0xFFFF0000.toInt())
            return
        }
        if (backgroundSoniox) {
            startBackgroundSoniox()
            return
        }
        if (
            deviceBlocked
        ) {
            showTranscriptionNotice(
                "השירות אינו פעיל.\n" +
                        "אנא פנה לתמיכה:\n" +
                        "WhatsApp: 050-000-0000\n" +
                        "טלפון: 050-000-0001\n" +
                        "לאחר שחרור המכשיר, צא מהאפליקציה והפעל אותה מחדש."
            )
            return
        }

        if (isStreaming) return

        // When the token provider is not ready, ensureReady receives a callback that retries
        // startStreaming once it is.
        if (
            useSoniox &&
            !tokenProviderSetup.ensureReady(
                this,
                { showTranscriptionNotice(it) },
            ) { startStreaming() }
        ) return
        // During a restart the visible finals are kept; otherwise they are cleared only when there
        // is no history to continue.
        if (!isRestarting) {
            if (
                historyLines.isEmpty()
            ) {
                finalLines.clear()
            }
        }

        interimLine =
            ""

        isStreaming =
            true

        // Clearing the flag here lets the next restartStreaming run; until then repeated restart
        // requests are ignored.
        isRestarting =
            false

        if (useSoniox) {
            sonioxTranscriber?.connect(emptyList(), true, true)
        }

        setConnectionColor(0xFFFFFF00.toInt())

        lastTranscriptTime =
            System.currentTimeMillis()

        // Removing before posting keeps a single watchdog chain however often streaming starts.
        watchdogHandler.removeCallbacks(
            watchdogRunnable,
        )

        watchdogHandler.postDelayed(
            watchdogRunnable,
            10_000,
        )

        if(historyLines.isEmpty()) { showTranscriptionNotice("מתחבר למערכת התמלול...") } else { updateCaption() }
    }

    /**
     * Stores the bindService result so onDestroy and the retry button know whether an unbind or a
     * new bind is needed.
     */
    private fun bindCaptionMicrophone(): Boolean {
        microphoneBound = bindService(
            Intent(this, SonioxMicrophoneService::class.java),
            microphoneBinding,
            Context.BIND_AUTO_CREATE,
        )
        return microphoneBound
    }

    /**
     * Starts the foreground microphone service at most once: it needs a bound service, permission
     * to start, no pending or suppressed start, and on API 33 and later the notification
     * permission.
     */
    private fun startBackgroundSoniox() {
        val service = microphoneService ?: return
        if (!backgroundStartAllowed || service.running || backgroundStartPending || backgroundStartSuppressed) return
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            if (!notificationPermissionRequested) {
                notificationPermissionRequested = true
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            } else {
                showTranscriptionNotice("יש לאפשר התראות כדי להציג את בקרת העצירה של תמלול הרקע.", 0xFFFF0000.toInt())
            }
            return
        }
        // Set before the call so a second tap cannot start the service twice; the platform can
        // refuse a foreground-service start with a RuntimeException, which resets the flag and
        // shows a notice.
        backgroundStartPending = true
        try {
            startForegroundService(Intent(this, SonioxMicrophoneService::class.java))
        } catch (error: RuntimeException) {
            backgroundStartPending = false
            Log.w("STV_LIFECYCLE", "Microphone service start failed: ${error::class.java.simpleName}")
            showTranscriptionNotice("לא ניתן להתחיל תמלול ברקע. נסה שוב מתוך מסך התמלול.", 0xFFFF0000.toInt())
        }
    }

    /**
     * Ends the session for good: restarts are blocked, a running service is stopped or a pending
     * start is cancelled, and MainActivity is brought forward, reusing its existing instance via
     * CLEAR_TOP and SINGLE_TOP.
     */
    internal fun stopAndReturnToStart() {
        backgroundStartAllowed = false
        backgroundStartSuppressed = true
        watchdogHandler.removeCallbacks(resumeStreaming)
        persistHistoryIfAllowed()
        val service = microphoneService
        if (service != null && service.running) {
            service.stopTranscription()
        } else if (backgroundStartPending) {
            stopService(Intent(this, SonioxMicrophoneService::class.java))
        }
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
        finish()
    }

    /**
     * True from restartStreaming until the next startStreaming or stopStreaming, so overlapping
     * restart triggers from the watchdog and the network collapse into one.
     */
    @Volatile private var isRestarting =
        false

    /**
     * Foreground-mode reconnect: the dot turns red, streaming and capture stop, the transcriber
     * closes, and startStreaming is scheduled 1.2 s later through resumeStreaming.
     */
    private fun restartStreaming() {
        if (
            backgroundSoniox ||
            !transcriptionVisible ||
            isRestarting
        ) {
            return
        }

        setConnectionColor(
            0xFFFF0000.toInt(),
        )

        isRestarting =
            true

        runOnUiThread {
            if(historyLines.isEmpty()) { showTranscriptionNotice("⚠ החיבור אבד\nמנסה להתחבר מחדש...") } else { updateCaption() }
        }

        isStreaming =
            false
        sonioxConnected = false
        invalidateMicrophoneLoop()
        if (useSoniox) {
            sonioxTranscriber?.close()
        }

        watchdogHandler.removeCallbacks(
            resumeStreaming,
        )

        watchdogHandler.postDelayed(
            resumeStreaming,
            1200,
        )
    }
    /**
     * Bumping the generation is the only way the capture thread is told to stop; it exits at its
     * next loop check.
     */
    private fun invalidateMicrophoneLoop() {
        synchronized(microphoneLock) { microphoneGeneration++ }
    }

    /**
     * Claims the single capture slot under the lock and snapshots the generation; a second call
     * while a loop is running, or before Soniox is connected, returns without starting a thread.
     */
    private fun startMicrophoneLoop() {
        val generation: Int
        synchronized(microphoneLock) {
            if (!isStreaming || microphoneLoopRunning ||
                useSoniox && !sonioxConnected
            ) return
            microphoneLoopRunning = true
            generation = microphoneGeneration
        }
        thread {
            var microphone: AudioRecord? = null
            try {
                if (ActivityCompat.checkSelfPermission(
                        this, Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    throw Exception("אין הרשאת מיקרופון")
                }
                // Uses the platform minimum buffer, but never less than 3200 bytes (about 100 ms
                // of audio).
                val minimumBufferSize = maxOf(
                    AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                    ),
                    3200,
                )
                // An AudioRecord that failed to initialise or start makes check throw, and the
                // catch block below handles it like any capture failure.
                microphone = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minimumBufferSize,
                ).also { check(it.state == AudioRecord.STATE_INITIALIZED) }
                val buffer = ByteArray(minimumBufferSize)
                microphone.startRecording()
                check(
                    microphone.recordingState ==
                        AudioRecord.RECORDSTATE_RECORDING,
                )
                TrialPerformance.mark(StartupStage.MIC_STARTED)
                // The dot turns green only if the screen is visible, the socket is still connected
                // and this loop has not been superseded.
                if (useSoniox) runOnUiThread {
                    if (!transcriptionVisible ||
                        !isStreaming ||
                        !sonioxConnected
                    ) return@runOnUiThread
                    val isCurrent = synchronized(microphoneLock) {
                        generation == microphoneGeneration
                    }
                    if (!isCurrent) return@runOnUiThread
                    setConnectionColor(0xFF00FF00.toInt())
                    if (subtitleOnly) {
                        connectionDetails = "מחובר לשירות התמלול"
                    }
                }
                // read blocks, so streaming and the generation are checked again after it returns;
                // a stop during the read then sends no audio.
                while (isStreaming && synchronized(microphoneLock) {
                        generation == microphoneGeneration
                    }
                ) {
                    val bytesRead = microphone.read(buffer, 0, minimumBufferSize)
                    if (!isStreaming) {
                        break
                    }
                    val isStale =
                        synchronized(microphoneLock) {
                            generation != microphoneGeneration
                        }
                    if (isStale) {
                        break
                    }
                    // A negative read result is an AudioRecord error code and ends capture through
                    // the catch block.
                    if (bytesRead < 0) {
                        Log.w(
                            "STV_MIC",
                            "AudioRecord read failed: $bytesRead",
                        )
                        throw IllegalStateException(
                            "AudioRecord read failed",
                        )
                    }
                    if (bytesRead > 0) {
                        var sampleCount = 0
                        var maxAmplitude = 0
                        var zeroCrossings = 0
                        var previous: Short? = null
                        // Decodes little-endian 16-bit samples: the low byte is masked and the
                        // high byte keeps its sign. Bytes 0x18, 0xFC give 0xFC18, which is -1000.
                        // Stepping to bytesRead - 1 skips a trailing odd byte.
                        for (index in 0 until bytesRead - 1 step 2) {
                            val current =
                                ((buffer[index].toInt() and 0xFF) or (buffer[index + 1].toInt() shl 8))
                                    .toShort()
                            // Counts sign changes between consecutive samples; the rate is
                            // crossings divided by samples in this buffer.
                            if (previous != null && ((previous < 0 && current >= 0) || (previous >= 0 && current < 0))) {
                                zeroCrossings++
                            }
                            previous = current
                            sampleCount++
                            maxAmplitude = maxOf(maxAmplitude, abs(current.toInt()))
                        }
                        Log.d("STV_LEVEL", "maxAmplitude=$maxAmplitude")
                        if (maxAmplitude > 2_000) {
                            Log.d("STV_TIME", "Voice detected: ${System.currentTimeMillis()}")
                        }
                        val now = System.currentTimeMillis()
                        // Only the buffer read at each 300 ms tick is classified: peak below 800
                        // is blank; a rate within 0.05 to 0.22 with peak above 1500 is music;
                        // otherwise a peak above 1000 is noise. Peak 1800 at rate 0.1 gives music,
                        // and peak 1200 at rate 0.3 gives noise.
                        if (now - lastSoundCheckTime >= 300) {
                            lastSoundCheckTime = now
                            val zeroCrossingRate = if (sampleCount > 0) zeroCrossings.toFloat() / sampleCount else 0f
                            val soundLabel = when {
                                maxAmplitude < 800 -> ""
                                zeroCrossingRate in 0.05f..0.22f && maxAmplitude > 1_500 -> "♪ מוזיקה"
                                maxAmplitude > 1_000 -> "רעש"
                                else -> ""
                            }
                            runOnUiThread { soundIndicator.text = soundLabel }
                        }
                    }
                    if (useSoniox)
                        // copyOf trims to the bytes actually read and gives the transcriber its
                        // own array, because the buffer is overwritten on the next read.
                        sonioxTranscriber?.sendAudio(buffer.copyOf(bytesRead))
                }
            } catch (e: Exception) {
                Log.w(
                    "STV_MIC",
                    "Capture stopped: ${e::class.java.simpleName}",
                )
                // Failures act only if this loop is still current and streaming: one retry after
                // 500 ms when connected with permission, otherwise streaming stops with a
                // microphone notice.
                runOnUiThread {
                    val isCurrent = synchronized(microphoneLock) { generation == microphoneGeneration }
                    if (transcriptionVisible && isStreaming && isCurrent) {
                        if (
                            useSoniox &&
                            sonioxConnected &&
                            !microphoneRetried &&
                            ActivityCompat.checkSelfPermission(
                                this,
                                Manifest.permission.RECORD_AUDIO,
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            microphoneRetried = true
                            setConnectionColor(0xFFFFFF00.toInt())
                            watchdogHandler.postDelayed(retryMicrophone, 500L)
                        } else {
                            stopStreaming()
                            showTranscriptionNotice(
                                "המיקרופון אינו זמין. בדוק הרשאה וגישה למיקרופון ונסה שוב.",
                                0xFFFF0000.toInt(),
                            )
                        }
                    }
                }
            } finally {
                // stop and release each have their own try, so release still runs when stop
                // throws.
                microphone?.let {
                    try {
                        it.stop()
                    } catch (_: Exception) {
                    }
                    try {
                        it.release()
                    } catch (_: Exception) {
                    }
                }
                // A generation change during this run means a reconnect asked for a new loop while
                // this one was still exiting; startMicrophoneLoop from onConnected returned early
                // then, so the loop is restarted here.
                val shouldRetry = synchronized(microphoneLock) {
                    microphoneLoopRunning = false
                    generation != microphoneGeneration
                }
                if (shouldRetry) {
                    runOnUiThread {
                        if (
                            useSoniox &&
                            isStreaming &&
                            sonioxConnected
                        ) {
                            startMicrophoneLoop()
                        }
                    }
                }
            }
        }
    }
    /**
     * Drops queued, in-flight and interim text and bumps the generation so late translation
     * completions are ignored.
     */
    private fun clearPendingSonioxText() {
        sonioxTextGeneration++
        pendingSonioxSegments.clear()
        processingSonioxSegment = null
        sonioxInterimSegments = emptyList()
        partialSpeechStart = null
        finalSpeechStart = null
    }
    /**
     * Takes one final segment from the queue, shows its detected language, then translates it or
     * passes it straight to complete; the next segment waits until complete clears
     * processingSonioxSegment.
     */
    private fun processNextSonioxSegment() {
        if (processingSonioxSegment != null || pendingSonioxSegments.isEmpty()) return
        val (segment, speakerIndex) = pendingSonioxSegments.removeFirst()
        processingSonioxSegment = segment
        val generation = sonioxTextGeneration
        val detectedLanguage = segment.language
        // Known codes map to language labels; unknown codes are shown as they are, and a null
        // language shows nothing.
        val detectedLanguageLabel = when (detectedLanguage) {
            "he" -> "עברית"
            "en" -> "אנגלית"
            "ar" -> "ערבית"
            "es" -> "ספרדית"
            "fr" -> "צרפתית"
            "de" -> "גרמנית"
            "ru" -> "רוסית"
            "it" -> "איטלקית"
            "pt" -> "פורטוגזית"
            "tr" -> "טורקית"
            "el" -> "יוונית"
            else -> detectedLanguage.orEmpty()
        }
        languageIndicator.text = detectedLanguageLabel
        // Runs on the UI thread and is ignored after a reset; otherwise it appends the output to
        // both line lists with its speaker and keeps history at 200 (the 201st line drops the
        // oldest).
        fun complete(output: String) {
            runOnUiThread {
                if (generation != sonioxTextGeneration) return@runOnUiThread
                finalLines.add(output); finalLineSpeakers.add(speakerIndex)
                historyLines.add(output); historySpeakerIds.add(speakerIndex)
                if (!measuredFinalCaption && finalSpeechStart == null && output.isNotBlank()) {
                    finalSpeechStart = segment.estimatedSpeechStart
                }
                if (historyLines.size > 200) { historyLines.removeAt(0); historySpeakerIds.removeAt(0) }
                persistHistoryIfAllowed()
                if (!transcriptionVisible) Log.d("STV_LIFECYCLE", "Final caption saved while screen hidden")
                processingSonioxSegment = null
                updateCaption()
                // Posting the next step instead of calling it avoids deep recursion, because cache
                // hits and same-language segments reach complete immediately.
                watchdogHandler.post { processNextSonioxSegment() }
            }
        }
        // Translation runs only when a language was detected and it differs from the display
        // language; otherwise the original text is used.
        if (!detectedLanguage.isNullOrBlank() && detectedLanguage != displayLanguage) {
            translateText(segment.text, displayLanguage, ::complete)
        } else {
            complete(segment.text)
        }
    }

    /**
     * Rebuilds the caption from the line lists while the view follows live and is not touched.
     * With Soniox it shows every final line followed by the interim segments; otherwise the last
     * 14 finals plus the interim line, or the last 15 finals.
     */
    private fun updateCaption() {
        if (
            deviceBlocked
        ) {
            runOnUiThread {
                showTranscriptionNotice(
                    "השירות אינו פעיל.\n" +
                            "אנא פנה לתמיכה:\n" +
                            "WhatsApp: 050-000-0000\n" +
                            "טלפון: 050-000-0001\n" +
                            "לאחר שחרור המכשיר, צא מהאפליקציה והפעל אותה מחדש."
                )
            }
        }
        runOnUiThread {
            if (
                transcriptViewport.followsLive &&
                !touchingTranscript
            ) {
                val linesToShow = mutableListOf<String>()
                val linesSpeakers = mutableListOf<Int>()
                if (useSoniox) {
                    val lines = finalLines.zip(finalLineSpeakers) + sonioxInterimSegments
                    linesToShow += lines.map { it.first }
                    linesSpeakers += lines.map { it.second }
                } else if (interimLine.isNotBlank()) {
                    linesToShow += finalLines.takeLast(14); linesSpeakers += finalLineSpeakers.takeLast(14)
                    linesToShow += interimLine; linesSpeakers += interimSpeaker
                } else {
                    linesToShow += finalLines.takeLast(15); linesSpeakers += finalLineSpeakers.takeLast(15)
                }
                // The rendered colour reads the "textColor" setting and matches only these values;
                // any other stored value renders white.
                val savedTextColor =
                    prefs.getString(
                        "textColor",
                        "white",
                    )

                val textColor =
                    when (
                        savedTextColor
                    ) {
                        "yellow" ->
                            Color.YELLOW

                        "red" ->
                            Color.RED

                        "green" ->
                            Color.GREEN

                        else ->
                            Color.WHITE
                    }
                val textSize = try {
                    prefs.getFloat("textSize", 32f)
                } catch (e: ClassCastException) {
                    prefs.getString("textSize", "32")?.toFloatOrNull() ?: 32f
                }

                resultText.textSize = textSize
                val isBold =
                    prefs.getBoolean(
                        "textBold",

                        false,
                    )

                resultText.typeface =
                    if (
                        isBold
                    ) {
                        Typeface.DEFAULT_BOLD
                    } else {
                        Typeface.DEFAULT
                    }
                val spannable = SpannableStringBuilder()
                linesToShow.forEachIndexed { index, sentence ->
                    val start = spannable.length
                    spannable.append(sentence)
                    val end = spannable.length
                    val savedSpeaker =
                        if (index in linesSpeakers.indices) linesSpeakers[index] else -1
                    // Without Soniox, speakers 0, 1 and 2 get fixed blue, red and yellow, and -1
                    // or higher indices use the text colour.
                    val colorIndex =
                        if (useSoniox && savedSpeaker >= 0) savedSpeaker % 3
                        else savedSpeaker

                    val color = if (useSoniox) {
                        speakerColors.colorFor(savedSpeaker, textColor)
                    } else when (colorIndex) {
                        0 -> Color.rgb(0, 170, 255)
                        1 -> Color.rgb(255, 70, 70)
                        2 -> Color.YELLOW
                        else -> textColor
                    }
                    // With Soniox, SpeakerColorSpan keeps the speaker index so
                    // refreshSpeakerColors can recolour the lines without rebuilding them.
                    spannable.setSpan(
                        if (useSoniox) SpeakerColorSpan(savedSpeaker, color, resources.displayMetrics.density)
                        else ForegroundColorSpan(color),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )

                    // Lines are joined by newlines, with no newline after the last one.
                    if (index < linesToShow.lastIndex) spannable.append("\n")
                }
                Log.d("STV_TIME", "Text displayed: ${System.currentTimeMillis()}")

                val displayedText = spannable.toString()
                val firstLetter =
                    displayedText.firstOrNull {
                        it.isLetter()
                    }

                // A first letter from the Hebrew/Arabic Unicode blocks switches the whole caption
                // to right-to-left layout aligned to the right; any other first letter, or none,
                // gives left-to-right.
                if (
                    firstLetter != null &&
                    firstLetter.code in 0x0590..0x08FF
                ) {
                    resultText.layoutDirection =
                        View.LAYOUT_DIRECTION_RTL

                    resultText.textDirection =
                        View.TEXT_DIRECTION_RTL

                    resultText.textAlignment =
                        View.TEXT_ALIGNMENT_VIEW_START

                    resultText.gravity =
                        Gravity.TOP or
                                Gravity.END
                } else {
                    resultText.layoutDirection =
                        View.LAYOUT_DIRECTION_LTR

                    resultText.textDirection =
                        View.TEXT_DIRECTION_LTR

                    resultText.textAlignment =
                        View.TEXT_ALIGNMENT_VIEW_START

                    resultText.gravity =
                        Gravity.TOP or
                                Gravity.START
                }

                resultText.text =
                    spannable
                val now = SystemClock.elapsedRealtime()
                if (
                    captionResumeDiagnostics && now -
                    lastCaptionRenderLog >= 2_000L
                ) {
                    lastCaptionRenderLog = now
                    Log.d(
                        "STV_CAPTIONS",
                        "renderedLines=${
                            linesToShow.size
                        } visible=$transcriptionVisible",
                    )
                }
                // The scroll to the bottom is posted so it runs after the new text has been laid
                // out and reaches the real end.
                measureCaptionFrame()
                if (this::transcriptScroll.isInitialized) {
                    transcriptScroll.post {
                        if (
                            transcriptViewport.followsLive &&
                            !touchingTranscript &&
                            !isFinishing && !isDestroyed
                        ) {
                            transcriptScroll.fullScroll(
                                View.FOCUS_DOWN,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns unless the screen is visible, no listener is pending, and a partial or final
     * estimate still awaits measurement (&& binds before ||).
     */
    private fun measureCaptionFrame() {
        if (
            !transcriptionVisible ||
            captionFramePending ||
            (measuredPartialCaption || partialSpeechStart == null) &&
            (measuredFinalCaption || finalSpeechStart == null)
        ) return
        captionFramePending = true
        // Fires just before the caption's next draw and records the time from the speech estimate
        // to that frame, but only if the text is actually on screen and following live.
        OneShotPreDrawListener.add(resultText) {
            captionFramePending = false
            if (
                    transcriptionVisible && resultText.isShown &&
                    resultText.windowVisibility == View.VISIBLE &&
                    transcriptViewport.followsLive &&
                    !touchingTranscript
                ) {
                if (!measuredPartialCaption) {
                    partialSpeechStart?.let {
                        measuredPartialCaption = true
                        TrialPerformance.duration(
                            "SPEECH_TO_FIRST_PARTIAL_FRAME_ESTIMATE",
                            it,
                        )
                    }
                }
                if (!measuredFinalCaption) {
                    finalSpeechStart?.let {
                        measuredFinalCaption = true
                        TrialPerformance.duration(
                            "SPEECH_TO_FIRST_FINAL_FRAME_ESTIMATE",
                            it,
                        )
                    }
                }
            }
        }
    }

    /**
     * Stops streaming without clearing text: it removes the watchdog, resume and retry callbacks,
     * retires the capture loop and closes the transcriber.
     */
    private fun stopStreaming() {
        watchdogHandler.removeCallbacks(
            watchdogRunnable,
        )

        watchdogHandler.removeCallbacks(
            resumeStreaming,
        )
        watchdogHandler.removeCallbacks(retryMicrophone)

        isStreaming =
            false
        sonioxConnected = false
        invalidateMicrophoneLoop()

        isRestarting =
            false

        sonioxTranscriber?.close()
    }

    private fun persistHistoryIfAllowed() {
        return
    }

    private fun startMultiStreaming() {
    }

    /**
     * registerReceiver with a null receiver returns the sticky battery broadcast without
     * registering anything. Level 45 on scale 50 gives 90 percent; if either value is missing the
     * result is 0.
     */
    private fun getBatteryPercent(): Int {
        val intent =
            registerReceiver(
                null,
                IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED,
                ),
            )

        val level =
            intent?.getIntExtra(
                BatteryManager.EXTRA_LEVEL,
                -1,
            ) ?: -1

        val scale =
            intent?.getIntExtra(
                BatteryManager.EXTRA_SCALE,
                -1,
            ) ?: -1

        return if (
            level >= 0 &&
            scale > 0
        ) {
            (level * 100) / scale
        } else {
            0
        }
    }
    /**
     * Calls onResult with the translation, or with the original text when the text is blank or the
     * request fails. Cache hits answer synchronously on the caller's thread, and network results
     * arrive on the UI thread.
     */
    private fun translateText(
        text: String,
        targetLanguage: String,
        onResult: (String) -> Unit,
    ) {
        val requestId =
            ++translationRequestId

        if (text.isBlank()) {
            onResult(
                text,
            )
            return
        }

        val cacheKey =
            "${text}_$targetLanguage"

        translateCache[cacheKey]
            ?.let {
                onResult(
                    it,
                )

                return
            }

        thread {
            try {
                val q =
                    URLEncoder.encode(
                        text,
                        "UTF-8",
                    )

                // Source language is auto-detected and only the target is given; the text is
                // URL-encoded as UTF-8.
                val url =
                    "$googleTranslateUrl?client=gtx&sl=auto&tl=$targetLanguage&dt=t&q=$q"

                val request =
                    Request.Builder()
                        .url(
                            url,
                        )
                        .get()
                        .build()
                val translateStart =
                    System.currentTimeMillis()

                val response =
                    client
                        .newCall(
                            request,
                        )
                        .execute()

                val translateEnd =
                    System.currentTimeMillis()

                Log.d(

                    "TRANSLATE_TIME",

                    "Google translate took ${translateEnd - translateStart} ms",

                )

                val body =
                    response.body?.string()

                Log.d(
                    "TRANSLATE",
                    "Code = ${response.code}",
                )
                // An error status or empty body falls back to the original text without checking
                // whether a newer request has started.
                if (
                    !response.isSuccessful ||
                    body.isNullOrBlank()
                ) {
                    runOnUiThread {

                        onResult(
                            text,
                        )
                    }

                    return@thread
                }
                val json =
                    JSONArray(
                        body,
                    )

                // The translation is the concatenation of the first string of each entry in the
                // response's first array: [[["Hello ",…],["world",…]],…] gives "Hello world".
                val sentences =
                    json.getJSONArray(0)

                val result =
                    StringBuilder()

                for (
                i in 0 until
                            sentences.length()
                ) {

                    result.append(
                        sentences
                            .getJSONArray(
                                i,
                            )
                            .getString(
                                0,
                            ),
                    )
                }

                val finalText =
                    result.toString()

                translateCache[
                    cacheKey
                ] =
                    finalText

                // Only the latest request delivers; the cache is still filled even when a newer
                // request wins.
                runOnUiThread {
                    if (
                        requestId !=
                        translationRequestId
                    ) {
                        return@runOnUiThread
                    }

                    onResult(
                        finalText,
                    )
                }

            } catch (e: Exception) {
                Log.d(
                    "TRANSLATE",
                    "Translation request failed",
                )
                runOnUiThread {
                    onResult(
                        text,
                    )
                }
            }
        }
    }

    /**
     * Stores the message for the details dialog and recolours the dot when a colour is given; in
     * subtitle-only mode the caption text is never replaced.
     */
    private fun showTranscriptionNotice(
        message: String,
        color: Int? = null,
    ) {
        runOnUiThread {
            connectionDetails = message
            if (color != null && this::connectionDot.isInitialized) setConnectionColor(color)
            if (!subtitleOnly) {
                if (this::resultText.isInitialized) resultText.text = message
            }
        }
    }

    /**
     * The dialog's action depends on state: Stop while the background service runs, Try Again when
     * not connected, and only Close and Support otherwise.
     */
    private fun showConnectionDetails() {
        val dialog = AlertDialog.Builder(this)
            .setTitle("פרטי חיבור")
            .setMessage(connectionDetails)
            .setPositiveButton("סגור", null)
            .setNeutralButton("ריענון ותמיכה") { _, _ ->
                startActivity(Intent(this, SupportActivity::class.java))
            }
        val service = microphoneService
        if (backgroundSoniox && service?.running == true) {
            dialog.setNegativeButton("עצור תמלול") { _, _ ->
                microphoneService?.stopTranscription()
            }
        } else if (!sonioxConnected) {
            dialog.setNegativeButton("נסה שוב") { _, _ ->
                if (backgroundSoniox) {
                    backgroundStartAllowed = true
                    backgroundStartSuppressed = false
                    val currentService = microphoneService
                    if (currentService?.running == true) currentService.retryConnection()
                    else if (microphoneBound || bindCaptionMicrophone()) startStreaming()
                } else if (isStreaming) {
                    restartStreaming()
                } else {
                    startStreaming()
                }
            }
        }
        dialog.show()
    }

    /**
     * The status words are chosen by matching exact ARGB values, so any colour other than green or
     * yellow reads as no connection in subtitle mode.
     */
    private fun setConnectionColor(color: Int) {
        runOnUiThread {
            connectionDot.setTextColor(color)
            if (subtitleOnly) {
                val status = when (color) {
                    0xFF00FF00.toInt() -> "מחובר"
                    0xFFFFFF00.toInt() -> "ממתין לחיבור"
                    else -> "אין חיבור"
                }
                connectionDot.contentDescription = "$status. הקש לפרטי חיבור"
                return@runOnUiThread
            }
            connectionStatusText.text = when (color) {
                0xFF00FF00.toInt() -> "טוב"
                0xFFFFFF00.toInt() -> "חלש"
                0xFFFF0000.toInt() -> "אין"
                else -> ""
            }
            connectionStatusText.setTextColor(color)
        }
    }
    /**
     * Marks the screen visible, refreshes the corrections profile and re-reads the language
     * settings; a change while streaming in foreground mode forces a restart, and if not streaming
     * the start is scheduled 500 ms later.
     */
    override fun onResume() {
        super.onResume()
        transcriptionVisible =
            true
        MotherProfiles.refreshOnResume(this)
        microphoneService?.setCaptionScreenVisible(microphoneListener, true)
        if (returningToCaptions) {
            returningToCaptions =
                false
            Log.d(
                "STV_CAPTIONS",
                "resume liveBefore=${
                    transcriptViewport.followsLive
                } touchingBefore=$touchingTranscript historyLines=${historyLines.size} pendingFinals=${pendingSonioxSegments.size}",
            )
            touchingTranscript = false
            lastCaptionRenderLog = -2_000L
            updateCaption()
        }
        microphoneRetried = false

        Log.d("STV_LIFECYCLE", "Transcription resumed")
        val currentSpeechLanguage = prefs.getString("speechLanguageCode", "he") ?: "he"

        val currentDisplayLanguage = prefs.getString("displayLanguageCode", "he") ?: "he"
        val languageChanged =
            currentSpeechLanguage != speechLanguage || currentDisplayLanguage != displayLanguage

        speechLanguage = currentSpeechLanguage
        displayLanguage = currentDisplayLanguage

        if (languageChanged && isStreaming && !backgroundSoniox) {
            restartStreaming()
            return
        }

        if(!isStreaming) {

            watchdogHandler.removeCallbacks(
                resumeStreaming,
            )

            watchdogHandler.postDelayed(
                resumeStreaming,
                500,
            )

            return
        }

        updateCaption()
    }
    /**
     * Background mode keeps the service transcribing and only reports the screen hidden;
     * foreground mode stops streaming entirely.
     */
    override fun onStop() {
        transcriptionVisible = false
        returningToCaptions = captionResumeDiagnostics
        if (backgroundSoniox) {
            microphoneService?.setCaptionScreenVisible(microphoneListener, false)
            persistHistoryIfAllowed()
            watchdogHandler.removeCallbacks(resumeStreaming)
            Log.d("STV_LIFECYCLE", "Transcription screen hidden; service running=${microphoneService?.running == true}")
        } else {
            Log.d("STV_LIFECYCLE", "Transcription stopped in background")
            stopStreaming()
        }
        super.onStop()
    }
    /**
     * Adds a compact 44 x 40 dp tinted button after the existing controls with the given start
     * margin.
     */
    private fun addControl(
        container: LinearLayout,
        density: Float,
        margin: Int,
        text: String,
        color: Int,
        onClick: () -> Unit,
    ) {
        container.addView(Button(container.context).apply {
            this.text = text
            textSize = 12f
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            setPadding(0, 0, 0, 0)
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(color)
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams((44 * density).toInt(), (40 * density).toInt()).apply { marginStart = margin })
    }
    /**
     * When the view follows live, a full rebuild applies the new colours. Otherwise only the
     * speaker spans are replaced, keeping the text and the reading position.
     */
    private fun refreshSpeakerColors() {
        if (!this::resultText.isInitialized || !this::speakerColors.isInitialized ||
            isFinishing || isDestroyed
        ) return
        if (transcriptViewport.followsLive && !touchingTranscript) {
            updateCaption()
            return
        }

        // Only styled text carries speaker spans; plain text has nothing to recolour.
        val current = resultText.text as? Spanned ?: return
        val spannable = SpannableString(current)
        for (span in spannable.getSpans(
            0,
            spannable.length,
            SpeakerColorSpan::class.java,
        )) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(
                SpeakerColorSpan(
                    span.speakerIndex,
                    speakerColors.colorFor(span.speakerIndex, Color.WHITE),
                    resources.displayMetrics.density,
                ),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // The scroll offset is captured before setText and restored after layout, so a reader in
        // history mode stays on the same lines.
        val scrollY = if (this::transcriptScroll.isInitialized) {
            transcriptScroll.scrollY
        } else {
            0
        }
        resultText.setText(spannable)
        if (this::transcriptScroll.isInitialized) {
            transcriptScroll.post {
                if (!transcriptViewport.followsLive && !isDestroyed) {
                    transcriptScroll.scrollTo(0, scrollY)
                }
            }
        }
    }

    /**
     * Unregisters listeners. In background mode the in-flight and queued final segments are handed
     * back to the service through detach before the service is unbound; otherwise streaming is
     * stopped.
     */
    override fun onDestroy() {
        if (this::prefs.isInitialized) {
            prefs.unregisterOnSharedPreferenceChangeListener(speakerColorListener)
        }
        // Unregistering can throw if the callback is no longer registered, so the exception is
        // ignored.
        try { connectivityManager.unregisterNetworkCallback(networkCallback) } catch (_: Exception) {}
        if (backgroundSoniox) {
            val pending = buildList<SonioxSegment> {
                processingSonioxSegment?.let { add(it) }
                pendingSonioxSegments.forEach { add(it.first) }
            }
            microphoneService?.detach(microphoneListener, pending)
            clearPendingSonioxText()
            if (microphoneBound) unbindService(microphoneBinding)
            watchdogHandler.removeCallbacks(resumeStreaming)
        } else {
            stopStreaming()
        }
        tokenProviderSetup.close()
        super.onDestroy()
    }
}
