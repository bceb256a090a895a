/*
 * Runs the caption screen and the microphone service together under Robolectric, with one
 * CloudStandIn started for the whole class. launchScreen builds the service, may swap its token
 * provider by reflection, and registers its binder for the screen's bind. openCaptions then idles
 * the main looper and delivers the start intent the screen sent. The tests cover a spoken run from
 * captions to saving and stopping, translation of a final segment, profile-based Hebrew
 * corrections, and a start refused by the licence server or by the token issuer. Private static
 * state (the warm-up lease, the current profile) is set through reflection.
 */
package il.co.mimelor.smartglasses

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.KeyPairGenerator
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import il.co.mimelor.smartglasses.LicenceServerTest.Companion.waitFor
import stubs.cloud.CloudStandIn

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CaptionJobTest {
    companion object {
        private lateinit var cloud: CloudStandIn
        @BeforeClass @JvmStatic fun up() { cloud = CloudStandIn().start() }
        @AfterClass @JvmStatic fun down() { cloud.close() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<SonioxMicrophoneService>
    private lateinit var screenController: ActivityController<CloudSpeechActivity>

    // The test's own token provider: the licence issuer stand-in refuses every device.
    private val testTokens = TemporaryTokenProvider { callback ->
        callback(TokenResult.Success(TemporarySonioxToken("test-key", System.currentTimeMillis() + 60_000, 600_000)))
        // The token is delivered before this returns, so the cancel handle has nothing to cancel.
        CancelTokenRequest {}
    }

    // Binds the screen to a service the test built, as the system would, and starts it when asked.
    private fun launchScreen(tokens: TemporaryTokenProvider?): CloudSpeechActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A fixed ANDROID_ID, so code that reads the device id sees the same value on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        service = Robolectric.buildService(SonioxMicrophoneService::class.java).create()
        if (tokens != null) {
            // A Kotlin by-lazy property is stored in a field named provider$delegate. Replacing it
            // with an already-initialized lazy skips the real token chain, and it must happen
            // before the service first reads provider.
            SonioxTokenProviderSetup::class.java.getDeclaredField("provider\$delegate")
                .apply { isAccessible = true }.set(service.get().tokenSetup, lazyOf(tokens))
        }
        // Without this registration, the screen's bind would not reach the controller's service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SonioxMicrophoneService::class.java), service.get().onBind(Intent()),
        )
        screenController = Robolectric.buildActivity(CloudSpeechActivity::class.java).setup()
        return screenController.get()
    }

    private fun openCaptions(tokens: TemporaryTokenProvider?): CloudSpeechActivity {
        val screen = launchScreen(tokens)
        // Lets the screen's queued bind and start request run, so nextStartedService holds its
        // intent.
        shadowOf(Looper.getMainLooper()).idle()
        // Hands the screen's start intent to onStartCommand, which reports CONNECTING to the bound
        // screen.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        return screen
    }

    // The lease the launch warm-up keeps when the licence server grants a start; only test code sets one.
    private fun grantStartLease() {
        // The lease carries the user's uid, so an anonymous Firebase user must exist first.
        FirebaseAuth.getInstance().signInAnonymously()
        waitFor(10) { FirebaseAuth.getInstance().currentUser != null }
        // Writes the private static field with the current uid and a deadline 60 000 ms ahead on
        // the elapsedRealtime clock.
        OriginalStvWarmup::class.java.getDeclaredField("prepared").apply { isAccessible = true }
            .set(null, PreparedStvLicense(FirebaseAuth.getInstance().currentUser!!.uid, SystemClock.elapsedRealtime() + 60_000))
    }

    /**
     * Depth-first search for the first TextView whose text equals the argument exactly; null if
     * none matches.
     */
    private fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }

    private fun captionOf(screen: CloudSpeechActivity) =
        screen.findViewById<TextView>(R.id.transcriptCaptionText).text.toString()

    /**
     * Makes real speech for the recognizer: flite speaks the words into a WAV file, and sox
     * converts it to raw 16 kHz mono 16-bit signed samples, the format the service records. Each
     * command must exit with status 0, so both tools must be installed.
     */
    private fun speech(words: String): ByteArray {
        val dir = File("target/speech").apply { mkdirs() }
        val wav = File(dir, "speech.wav")
        val raw = File(dir, "speech.raw")
        for (command in listOf(
            listOf("flite", "-voice", "slt", "-t", words, "-o", wav.path),
            listOf("sox", wav.path, "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-t", "raw", raw.path),
        )) assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
        return raw.readBytes()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp")
    fun speechIsCaptionedSavedAndStopReturnsToMain() {
        val pcm = speech("good morning everyone")
        var offset = 0
        // Plays the speech, then silence, at the pace a microphone would.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, start: Int, size: Int, blocking: Boolean): Int {
                // Audio runs at 32 bytes per millisecond at 16 kHz 16-bit mono, so a 3200-byte
                // read sleeps 100 ms.
                Thread.sleep(size / 32L)
                // n is clamped to what is left. After the speech ends, n is 0 and the whole
                // request is zero-filled. The full size is returned every time, so the capture
                // loop never sees 0 or an error.
                val n = (pcm.size - offset).coerceIn(0, size)
                System.arraycopy(pcm, offset, data, start, n)
                data.fill(0, start + n, start + size)
                offset += n
                return size
            }
        })
        // The lease must exist before the start, so authorization connects without asking the
        // licence server.
        grantStartLease()
        val screen = openCaptions(testTokens)
        // The display language stays Hebrew, a pair the translation stand-in refuses: the original shows.
        waitFor(60) { "good morning everyone" in captionOf(screen).lowercase() }
        // A non-null level shows that the capture loop passed chunks through the gain stage.
        assertTrue(SonioxGainMeter.level != null)
        val notice = shadowOf(service.get()).lastForegroundNotification
        // The notification's tap intent must carry the flag that returns to the running session.
        assertTrue(shadowOf(notice.contentIntent).savedIntent.getBooleanExtra(CloudSpeechActivity.RETURN_TO_RUNNING_SESSION, false))

        // Advances the main looper 100 ms so pending layout and caption updates land before the
        // screen is drawn; NATIVE graphics mode makes the PNG hold real pixels.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/captions.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The save button is found by its label. The name typed into the dialog's EditText turns
        // up in the file name with the slash replaced by a dash, followed by a date and a time in
        // digits.
        root.withText("💾")!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("team/meeting")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val saved = File(screen.getExternalFilesDir(null), "SmartGlasses").listFiles()!!.single()
        assertTrue(saved.name.matches(Regex("team-meeting_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d\\.txt")))
        assertTrue("good morning everyone" in saved.readText().lowercase())

        // Stopping from the screen must stop the service itself, clear running, start MainActivity
        // and finish the screen.
        root.withText("עצור")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(service.get().running)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)

        // The clock and battery label stops updating once the screen is destroyed.
        val clock = ArrayList<View>().also { root.findViewsWithText(it, "🔋", View.FIND_VIEWS_WITH_TEXT) }.single() as TextView
        screenController.destroy()
        clock.text = ""
        // After two seconds of looper time the cleared text is still empty, so no update is still
        // scheduled.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("", clock.text.toString())
    }

    @Test
    fun englishFinalsAreShownInTheSpanishDisplayLanguage() {
        // commit writes synchronously, so the screen reads the Spanish code when it starts.
        app.getSharedPreferences("settings", 0).edit().putString("displayLanguageCode", "es").commit()
        // The service is created and bound but never started; segments go straight to the screen.
        val screen = launchScreen(null)
        screen.displaySonioxSegments(listOf(SonioxSegment("good morning", "1", "en", true)))
        waitFor(20) { captionOf(screen).isNotEmpty() }
        // The whole caption must equal the translation, so the English text is not shown as well.
        assertEquals("buenos días", captionOf(screen).lowercase())
    }

    @Test
    fun verifiedProfileCorrectsFinalHebrewWholeWordsOnTheCaptionScreen() {
        // A fresh P-256 key pair, so verify is checked against a public key the test made and
        // signed with.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val payload = """{"schema":1,"channel":"mother-commercial","revision":7,"hebrewCorrections":{"שלם":"שָׁלֵם","שלם טוב":"שָׁלֵם טוֹב"}}""".toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(payload) }.sign()
        val encode = { bytes: ByteArray -> Base64.getEncoder().encodeToString(bytes) }
        val profile = MotherProfiles.verify("""{"payload":"${encode(payload)}","signature":"${encode(signature)}"}""", encode(keys.public.encoded))
        // Corrections apply neither to interim Hebrew segments nor to final segments in another
        // language.
        assertEquals("שלם", profile.apply(SonioxSegment("שלם", "1", "he", false)).text)
        assertEquals("שלם", profile.apply(SonioxSegment("שלם", "1", "en", true)).text)
        // Installs the profile for the screen through the private static field; the finally block
        // resets it to an empty profile so other tests see no corrections.
        val current = MotherProfiles::class.java.getDeclaredField("current").apply { isAccessible = true }
        current.set(null, profile)
        try {
            val screen = launchScreen(null)
            screen.displaySonioxSegments(listOf(SonioxSegment("שלם טוב ושלמה שלם", "1", "he", true)))
            waitFor(20) { captionOf(screen).isNotEmpty() }
            // Both the two-word phrase and the lone last word are corrected, while the word
            // between them stays as sent.
            assertEquals("שָׁלֵם טוֹב ושלמה שָׁלֵם", captionOf(screen))
        } finally {
            current.set(null, MotherProfile(0L, emptyMap()))
        }
    }

    @Test
    fun refusedStartOrTokenEndsTheSessionAndTheIssueRetryStartsAnother() {
        // Installs a test AndroidKeyStore provider for the device proof; the finally block removes
        // it.
        TestAndroidKeyStore.install()
        try {
            // No lease: the licence server refuses the start, and its reason shows in the connection details.
            val refused = openCaptions(null)
            waitFor(30) { !service.get().running }
            // The connection dot opens the details dialog, which must show the licence server's
            // reason.
            refused.findViewById<View>(R.id.transcriptionConnectionDot).performClick()
            assertEquals("תוקף הרישיון הסתיים. בקש קוד הפעלה מבעל STV.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
            // Generation 0 shows that no capture ever started.
            assertEquals(0, service.get().captureGeneration)

            // With a lease the transcriber asks the token issuer, which refuses this device.
            grantStartLease()
            // A fresh service and screen with no test provider, so the token chain built in
            // SonioxTokenProviderSetup is used.
            openCaptions(null)
            waitFor(30) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == TokenProviderIssue.ACTIVATION_REQUIRED.message }
            assertFalse(service.get().running)
            assertEquals(0, service.get().captureGeneration)
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertTrue(service.get().running)
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }
}
