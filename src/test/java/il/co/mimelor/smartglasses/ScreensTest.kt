/*
 * Walks the app's screens under Robolectric, with a CloudStandIn running for the whole class. The
 * screens covered are splash timing and warm-up, the main screen's routing by device record,
 * activation, support, settings, transcript history with PDF export, and the glasses preview, plus
 * an update FileProvider. Each test clicks real views and reads the results from shared
 * preferences, toasts, dialogs and the intents the activities start. It runs the main looper so
 * that posted work and timers finish. Tests that depend on the ANDROID_ID setting or on stored
 * preferences set them themselves.
 */
package il.co.mimelor.smartglasses

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.OutputStream
import java.time.Duration
import stubs.cloud.CloudStandIn

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScreensTest {
    companion object {
        private lateinit var cloud: CloudStandIn
        @BeforeClass @JvmStatic fun up() { cloud = CloudStandIn().start() }
        @AfterClass @JvmStatic fun down() { cloud.close() }
    }

    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs every task on the main looper that is already due, without moving the clock on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first search for the first view of the given type whose text starts with text; a view
     * that is not a TextView matches on type alone, because the null from the safe call is not
     * equal to false.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>, text: String): T {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (type.isInstance(child) && (child as? TextView)?.text?.toString()?.startsWith(text) != false) return type.cast(child)!!
            // A subtree with no match throws, and runCatching swallows that so the search moves on
            // to the next sibling; a match returns from find itself, since runCatching is inline.
            if (child is ViewGroup) runCatching { return child.find(type, text) }
        }
        throw NoSuchElementException(text)
    }

    private fun root(activity: android.app.Activity) = activity.window.decorView as ViewGroup

    /**
     * Pops the next activity start recorded for the activity, so each call consumes one intent and
     * null means none is left.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /** The warm-up state lives for the process; the launch test expects a cold one. */
    private fun coldWarmUp() {
        for ((field, value) in listOf("state" to OriginalStvWarmup.State.IDLE, "firstLaunch" to true, "lastAttemptAt" to null)) {
            // set(null, …) writes the static backing fields, which puts the warm-up back to IDLE,
            // first launch and no earlier attempt.
            OriginalStvWarmup::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        }
    }

    @Test
    fun splashOpensMainAfterTwoAndAHalfSeconds() {
        // Setting up runs the animations, which moves the clock on; the 2.5 s count from creation.
        val created = SystemClock.uptimeMillis()
        coldWarmUp()
        val states = mutableListOf<OriginalStvWarmup.State>()
        OriginalStvWarmup.observe { states += it }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        LicenceServerTest.waitFor { !OriginalStvWarmup.preparing() }
        OriginalStvWarmup.detach()
        // The warm-up asked the licence server, which refuses, so it ends without a lease.
        assertEquals(listOf(OriginalStvWarmup.State.IDLE, OriginalStvWarmup.State.PREPARING, OriginalStvWarmup.State.NEEDS_START), states)
        // Moves the clock to 2 400 ms after creation, just short of the 2 500 ms mark, so no
        // activity may have started yet; the next 200 ms passes the mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2400 - SystemClock.uptimeMillis()))
        assertNull(started(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, started(splash))
        assertTrue(splash.isFinishing)
        // The splash is also expected to have scheduled the profile job.
        assertTrue(splash.getSystemService(android.app.job.JobScheduler::class.java).getPendingJob(MotherProfileJob.JOB_ID) != null)
    }

    @Test
    fun mainScreenStoresLanguageRechecksCodeAndRoutesStartByTheDeviceRecord() {
        // These preferences persist across the three launches below, so the blocked launch is
        // expected to clear the activated flag.
        app.getSharedPreferences("license", 0).edit().putString("licenseCode", "STV-OLD-CODE").putBoolean("activated", true).commit()
        // Each launch gets its own ANDROID_ID and so its own device code and record; a null record
        // leaves that device with none.
        fun start(androidId: String, record: Map<String, Any>?): MainActivity {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The record is written after setup but before the click, so only the start button's
            // check can see it.
            record?.let { FirebaseFirestore.getInstance().collection("devices").document(main.deviceCode()).set(it) }
            main.findViewById<Button>(R.id.start_button).performClick()
            idle()
            return main
        }
        val blocked = start("main-blocked", mapOf("active" to false))
        assertFalse(app.getSharedPreferences("license", 0).getBoolean("activated", true))
        assertEquals("השירות אינו פעיל. אנא פנה לתמיכה.", ShadowToast.getTextOfLatestToast())
        assertNull(started(blocked))

        // The chosen language is read back only after the looper has run for 100 ms.
        blocked.findViewById<Spinner>(R.id.language_spinner).setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("English", app.getSharedPreferences("settings", 0).getString("selected_language", null))
        blocked.findViewById<Button>(R.id.settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, started(blocked))

        // With no record, the app routes to the caption screen; a trial that started three days
        // ago routes to activation, and its start time is copied into the local licence
        // preferences.
        assertEquals(CloudSpeechActivity::class.java.name, started(start("main-new", null)))
        val old = System.currentTimeMillis() - 3 * 86_400_000L
        assertEquals(ActivationActivity::class.java.name, started(start("main-old", mapOf("trialStart" to old))))
        assertEquals(old, app.getSharedPreferences("license", 0).getLong("trialStart", 0))
    }

    @Test
    fun activationShowsAndCopiesTheCodeAndRefusesCodes() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "activation")
        val activity = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.device_code_text).text.toString()
        // The code shown for the device has the STV-XXXX-XXXX form, with groups of upper-case hex.
        assertTrue(code, Regex("STV-[0-9A-F]{4}-[0-9A-F]{4}").matches(code))
        activity.findViewById<Button>(R.id.copy_button).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("קוד המכשיר הועתק", ShadowToast.getTextOfLatestToast())

        val status = activity.findViewById<TextView>(R.id.status_text)
        // The expected refusal comes from LicenseVerifier for empty input, so the test does not
        // repeat its wording.
        val refusal = LicenseVerifier.verify(null, "", code).error
        activity.findViewById<Button>(R.id.activate_button).performClick()
        assertEquals(refusal, status.text.toString())
        // Start pastes the clipboard into the input with all whitespace removed; the pasted code
        // is wrong, so the device stays unactivated and the screen stays open.
        clipboard.setPrimaryClip(ClipData.newPlainText("code", " STV-WRONG 1234 "))
        activity.findViewById<Button>(R.id.start_button).performClick()
        assertEquals("STV-WRONG1234", activity.findViewById<EditText>(R.id.license_input).text.toString())
        assertFalse(app.getSharedPreferences("license", 0).getBoolean("activated", false))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun supportShowsTheServerStatusAndOpensActivationAndContacts() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "support")
        val activity = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.licenseStatusText)
        // The status shows a checking message until the server answers, so the test waits for that
        // text to change.
        LicenceServerTest.waitFor { !status.text.startsWith("בודק") }
        assertEquals("תוקף הרישיון הסתיים. בקש קוד הפעלה.", status.text.toString())
        val code = originalStvDeviceId(activity)
        assertEquals("מזהה מכשיר: $code", activity.findViewById<TextView>(R.id.supportDeviceCodeText).text.toString())
        // Clicks a view and pops the intent it started.
        fun open(id: Int): Intent {
            activity.findViewById<View>(id).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(ActivationActivity::class.java.name, open(R.id.enterActivationButton).component!!.className)
        // Request opens a link whose text contains the device code; the phone and email rows open
        // the dialler and a mailto URI.
        assertTrue(open(R.id.requestActivationButton).data.toString().let { it.startsWith("https://wa.me/") && code in it })
        assertEquals(Intent.ACTION_DIAL, open(R.id.phoneRow).action)
        assertEquals("mailto", open(R.id.emailRow).data!!.scheme)
    }

    @Test
    fun settingsRowsStoreAndRestyleSwapLanguagesAndKeepColoursAndGain() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = app.getSharedPreferences("settings", 0)
        val preview = root(activity).find(TextView::class.java, "תמלול לדוגמה")
        // Opens the settings row whose text starts with the given emoji and picks that item from
        // the list dialog it shows.
        fun pick(row: String, item: Int) {
            root(activity).find(TextView::class.java, row).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        }
        // Items 2, 3, 1 and 4 pick yellow text, size 48, English for display and Spanish for
        // speech, as the asserts below read back.
        pick("🎨", 2)
        pick("🔠", 3)
        pick("🌍", 1)
        pick("🎤", 4)
        assertEquals("yellow", prefs.getString("textColor", null))
        assertEquals(Color.YELLOW, preview.currentTextColor)
        assertEquals(48f, prefs.getFloat("textSize", 0f))
        // The size is stored in sp while the preview reports pixels, so 48 is multiplied by
        // scaledDensity.
        assertEquals(48f * app.resources.displayMetrics.scaledDensity, preview.textSize)
        assertEquals("en", prefs.getString("displayLanguageCode", null))
        assertEquals("es", prefs.getString("speechLanguageCode", null))

        // The swap button exchanges the speech and display languages and relabels both rows.
        root(activity).find(TextView::class.java, "⇄").performClick()
        assertEquals("en", prefs.getString("speechLanguageCode", null))
        assertEquals("Español", prefs.getString("displayLanguageName", null))
        assertEquals("🎤 שפת הדיבור: English", root(activity).find(TextView::class.java, "🎤").text.toString())
        assertEquals("🌍 שפת התצוגה: Español", root(activity).find(TextView::class.java, "🌍").text.toString())
        // The trailing space keeps the match off other texts that begin with B.
        root(activity).find(TextView::class.java, "B ").performClick()
        assertTrue(prefs.getBoolean("textBold", false))
        assertEquals(Typeface.BOLD, preview.typeface.style)

        // The first speaker's colour button opens a dialog with a text field; the hex it accepts
        // is stored with full alpha added, so #123456 becomes 0xFF123456.
        root(activity).find(Button::class.java, "דובר 1").performClick()
        val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (picker.window!!.decorView as ViewGroup).find(EditText::class.java, "").setText("#123456")
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(0xFF123456.toInt(), prefs.getInt("sonioxSpeakerColor1", 0))
        root(activity).find(Button::class.java, "איפוס רגישות").performClick()
        // The reset button stores 0 under the gain meter's preference key.
        assertEquals(0, prefs.getInt(SonioxGainMeter.PREFERENCE, -1))

        root(activity).find(TextView::class.java, "🛟").performClick()
        assertEquals(SupportActivity::class.java.name, started(activity))
        // find throws when nothing matches, so this asserts that the settings screen, opened
        // without the extra, shows this return button; the launch below with
        // returnToActiveCaptions shows a different one.
        root(activity).find(Button::class.java, "חזור להגדרות")
        val fromCaptions = Robolectric.buildActivity(
            SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra("returnToActiveCaptions", true),
        ).setup().get()
        root(fromCaptions).find(Button::class.java, "חזור לתמלול").performClick()
        assertTrue(fromCaptions.isFinishing)
    }

    /**
     * ShadowPdfWriter replaces PdfDocument's native calls, so the export can write a file under
     * Robolectric.
     */
    @Test
    @Config(shadows = [ShadowPdfWriter::class])
    fun historyListsFiltersOpensSavesDeletesAndExports() {
        // Two saved transcripts with set modification times; the list is expected newest first,
        // with underscores shown as spaces and the extension dropped.
        val dir = File(app.getExternalFilesDir(null), "SmartGlasses").apply { mkdirs() }
        File(dir, "older_01-01-2024_10-00.txt").apply { writeText("old words"); setLastModified(1_000_000L) }
        File(dir, "newer_02-01-2024_10-00.txt").apply { writeText("new words"); setLastModified(2_000_000L) }
        HistoryActivity.setHistoryText("session text")
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.history_list_view)
        val label = activity.findViewById<TextView>(R.id.empty_history_label)
        fun names() = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("📄 newer 02-01-2024 10-00", "📄 older 01-01-2024 10-00"), names())
        // Before any file is opened, the label shows the text passed to setHistoryText.
        assertEquals("session text", label.text.toString())

        // The filter ignores case.
        activity.findViewById<EditText>(R.id.filter_history_edit_text).setText("OLDER")
        assertEquals(listOf("📄 older 01-01-2024 10-00"), names())
        shadowOf(list).performItemClick(0)
        assertEquals("old words", label.text.toString())
        assertEquals("הקובץ נפתח", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.filter_history_edit_text).setText("")

        // Saving under a name with a slash writes the displayed text to a file whose name has a
        // dash in place of the slash, which adds a third entry.
        activity.findViewById<Button>(R.id.rename_history_button).performClick()
        val save = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (save.window!!.decorView as ViewGroup).find(EditText::class.java, "").setText("my/notes")
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val saved = dir.listFiles()!!.single { it.name.startsWith("my-notes_") }
        assertEquals("old words", saved.readText())
        assertEquals(3, list.adapter.count)

        // Looks the entry up by its label, since the new file changes the order of the list.
        list.onItemLongClickListener.onItemLongClick(list, null, names().indexOf("📄 older 01-01-2024 10-00"), 0)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(dir, "older_01-01-2024_10-00.txt").exists())
        assertEquals("הקובץ נמחק", ShadowToast.getTextOfLatestToast())

        // Select all exports a Transcript_ PDF into the same folder and opens it with a view
        // intent through the transcripts path of the app's FileProvider.
        activity.findViewById<Button>(R.id.select_all_button).performClick()
        val pdf = dir.listFiles()!!.single { it.name.startsWith("Transcript_") && it.name.endsWith(".pdf") }
        val view = shadowOf(activity).nextStartedActivity
        assertEquals("application/pdf", view.type)
        assertEquals("content://il.co.mimelor.smartglasses.fileprovider/transcripts/${pdf.name}", view.data.toString())

        // With no PDF viewer installed, tapping the export tells so instead of crashing.
        activity.findViewById<EditText>(R.id.filter_history_edit_text).setText("Transcript")
        // checkActivities(true) makes startActivity throw when no activity handles the intent, as
        // on a device with no PDF viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(list).performItemClick(0)
        assertEquals("לא נמצא יישום לפתיחת PDF", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun glassesPreviewShowsTheStoredStyleAndResizes() {
        app.getSharedPreferences("settings", 0).edit().putString("textColor", "red").putBoolean("textBold", true).commit()
        val preview = Robolectric.buildActivity(GlassesPreviewActivity::class.java).setup()
        val activity = preview.get()
        // The preview's subtitle view is read from a static field on the activity.
        val subtitle = GlassesPreviewActivity.subtitleView
        assertEquals(Color.RED, subtitle.currentTextColor)
        assertEquals(Typeface.BOLD, subtitle.typeface.style)
        root(activity).find(TextView::class.java, "+").performClick()
        root(activity).find(TextView::class.java, "+").performClick()
        root(activity).find(TextView::class.java, "-").performClick()
        // Two increases and one decrease leave the size at 28 sp, which is converted to pixels for
        // the comparison.
        assertEquals(28f * app.resources.displayMetrics.scaledDensity, subtitle.textSize)
        root(activity).find(TextView::class.java, "EXIT").performClick()
        assertTrue(activity.isFinishing)
        // The clock and battery stop updating once the preview is destroyed.
        val battery = ArrayList<View>().also { root(activity).findViewsWithText(it, "🔋", View.FIND_VIEWS_WITH_TEXT) }.single() as TextView
        // After destroy, the battery text is blanked and the clock moved on 2 s; an update still
        // running would have written the text again.
        preview.destroy()
        battery.text = ""
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals("", battery.text.toString())
    }

    // The history provider's URI is checked by the PDF export above: FileProvider caches each
    // authority's root, and Robolectric gives every test a new files directory.
    @Test
    fun updateProviderResolvesItsUri() {
        // The file need not exist: getUriForFile maps the cache's mother-updates folder to the
        // mother_updates path of that authority.
        val update = File(app.cacheDir, "mother-updates/Mother-65.apk")
        assertEquals(
            "content://il.co.mimelor.smartglasses.motherupdates/mother_updates/Mother-65.apk",
            FileProvider.getUriForFile(app, "il.co.mimelor.smartglasses.motherupdates", update).toString(),
        )
    }
}

/** Test stand-in for the platform's native PDF writer, which Robolectric does not have. */
@Implements(PdfDocument::class)
class ShadowPdfWriter {
    /**
     * Each native call does nothing and returns handle 1, which is enough for PdfDocument to treat
     * the document and page as open.
     */
    @Implementation protected fun nativeCreateDocument(): Long = 1
    @Implementation protected fun nativeFinishPage(document: Long) {}
    @Implementation protected fun nativeClose(document: Long) {}
    /**
     * Whatever was drawn, the output is a minimal PDF header and end marker, so the exported file
     * is never empty.
     */
    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())

    companion object {
        // Declared in the companion with @JvmStatic so it becomes a static method, unlike the four
        // instance methods above.
        @JvmStatic @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long = 1
    }
}
