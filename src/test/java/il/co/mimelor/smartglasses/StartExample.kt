package il.co.mimelor.smartglasses

import android.app.Activity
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
import org.robolectric.annotation.GraphicsMode
import stubs.cloud.CloudStandIn

/**
 * The start example (not part of the test run): launches the manifest's launcher activity with the cloud
 * stand-in up, follows the app to the main screen and on through the start button, and writes a screenshot
 * of each screen it reaches to target/screens/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png (${activity.javaClass.simpleName})")
    }

    /** Robolectric binds no service by itself: hand the caption screen a real microphone service, as the system does. */
    private fun bindMicrophoneService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(SonioxMicrophoneService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SonioxMicrophoneService::class.java), service.onBind(Intent()))
    }

    @Test
    fun start() {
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
                if (next!!.component!!.className == CloudSpeechActivity::class.java.name) bindMicrophoneService()
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                screenshot(activity, "$step-" + activity.javaClass.simpleName)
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
