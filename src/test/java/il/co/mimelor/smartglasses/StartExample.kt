package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.cloud.CloudStandIn

/**
 * The start example (not part of the test run): launches the manifest's launcher activity with the cloud
 * stand-in up, follows the app to the main screen and on through the start button, and writes a screenshot
 * of each screen it reaches to target/screens/. The caption screen's microphone service asks the licence
 * server to start this device, which the stand-in refuses: its screenshot shows the connection details with
 * the server's reason. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private fun screenshot(activity: Activity, name: String, dialog: Dialog? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f)
            it.draw(canvas)
        }
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png (${activity.javaClass.simpleName})")
    }

    /** Robolectric binds no service by itself: hand the caption screen a real microphone service, as the system does. */
    private fun bindMicrophoneService(): ServiceController<SonioxMicrophoneService> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(SonioxMicrophoneService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SonioxMicrophoneService::class.java), service.get().onBind(Intent()))
        return service
    }

    /** Starts the service when the caption screen asks for it, as the system does, and shows the outcome's details. */
    private fun startMicrophoneService(screen: CloudSpeechActivity, service: ServiceController<SonioxMicrophoneService>) {
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        service.withIntent(start).startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 15_000
        while (service.get().running && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        screen.findViewById<android.view.View>(R.id.transcriptionConnectionDot).performClick()
    }

    @Test
    fun start() {
        TestAndroidKeyStore.install()
        CloudStandIn().start().use {
            val app = RuntimeEnvironment.getApplication()
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            var activity: Activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
            screenshot(activity, "1-splash")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            var next: Intent? = shadowOf(activity).nextStartedActivity
            var step = 2
            while (next?.component != null && step <= 4) {
                val service = if (next!!.component!!.className == CloudSpeechActivity::class.java.name) bindMicrophoneService() else null
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                if (activity is CloudSpeechActivity && service != null) startMicrophoneService(activity, service)
                screenshot(activity, "$step-" + activity.javaClass.simpleName, if (service != null) ShadowDialog.getLatestDialog() else null)
                if (activity is MainActivity) activity.findViewById<android.view.View>(R.id.start_button).performClick()
                val deadline = System.currentTimeMillis() + 10_000
                do {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    next = shadowOf(activity).nextStartedActivity
                } while (next == null && activity is MainActivity && System.currentTimeMillis() < deadline)
                step++
            }
        }
    }
}
