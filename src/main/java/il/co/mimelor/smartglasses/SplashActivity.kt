/*
 * Splash screen that calls OriginalStvWarmup.prepare before inflating its layout, animates the
 * logo and texts, then opens MainActivity. The logo grows from 0.2 scale over 1 s. The title fades
 * in from 600 to 1300 ms and the subtitle from 1100 to 1800 ms, so every animation ends before the
 * 2500 ms handoff.
 */
package il.co.mimelor.smartglasses

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OriginalStvWarmup.prepare(this)
        MotherProfileJob.schedule(this)

        setContentView(R.layout.activity_splash)

        val logo = findViewById<ImageView>(R.id.logoImage)
        val title = findViewById<TextView>(R.id.titleText)
        val subtitle = findViewById<TextView>(R.id.subtitleText)

        // Sequential animation
        title.alpha = 0f
        subtitle.alpha = 0f
        logo.scaleX = 0.2f
        logo.scaleY = 0.2f

        logo.animate().scaleX(1f).scaleY(1f).setDuration(1000).start()
        title.animate().alpha(1f).setDuration(700).setStartDelay(600).start()
        subtitle.animate().alpha(1f).setDuration(700).setStartDelay(1100).start()

        // Navigate to MainActivity after 2.5s
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish()
        }, 2500)
    }

    // A splash closed by Back or recreated opens MainActivity only from the instance still shown.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
