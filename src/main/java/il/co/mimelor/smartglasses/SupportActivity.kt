/*
 * Builds the support screen: it shows the device code, build label and license status, and wires
 * contact buttons to outside apps. One status request is started in onCreate, and its cancel
 * handle is kept in pending. onDestroy uses that handle to cancel the request, so the reply
 * callback does not write into a destroyed screen.
 */
package il.co.mimelor.smartglasses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import okhttp3.HttpUrl.Companion.toHttpUrl

class SupportActivity : AppCompatActivity() {  
   /**
    * Handle for the in-flight status request; null until onCreate starts it.
    */
   private var pending: CancelTokenRequest?=null  
   override fun onCreate(savedInstanceState: Bundle?) {  
      // The device code is read once and reused in the label and in the prefilled activation
      // request message.
      super.onCreate(savedInstanceState); setContentView(R.layout.activity_support); val code=originalStvDeviceId(this)  
      findViewById<TextView>(R.id.supportDeviceCodeText).text="מזהה מכשיר: $code"; findViewById<TextView>(R.id.versionText).text="גרסה: 1.8-mother"  
      val statusView=findViewById<TextView>(R.id.licenseStatusText); statusView.text="בודק את תוקף הרישיון…"  
      // The when branches are checked in order, so notStarted wins over every other flag, and an
      // inactive license wins over kind. For example, active=true and kind="code" with no expiry
      // label gives the "active, expiry unavailable" text. If data is null, the error text is
      // shown instead.
      val client=OriginalStvClient(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl()); pending = client.request(this, "status") { reply -> statusView.text = reply.data?.let { when { it.optBoolean("notStarted") -> "מצב: יומיים ניסיון למכשיר חדש"; !it.optBoolean("active") -> "תוקף הרישיון הסתיים. בקש קוד הפעלה."; it.optString("kind")=="owner" -> "מצב: רישיון פעיל ללא תפוגה"; it.optString("kind")=="code" -> licenseExpiryLabel(it)?.let { expiry -> "מצב: רישיון פעיל עד $expiry" } ?: "מצב: רישיון פעיל (תאריך תפוגה אינו זמין)"; else -> "מצב: תקופת ניסיון פעילה" } } ?: originalStvError(reply.error) }  
      findViewById<Button>(R.id.enterActivationButton).setOnClickListener { startActivity(Intent(this,ActivationActivity::class.java)) }  
      // Uri.encode escapes the Hebrew message and device code so they fit in the link's text query
      // parameter.
      findViewById<Button>(R.id.requestActivationButton).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/15555550123?text=${Uri.encode("שלום STV, אני מבקש קוד הפעלה עבור המכשיר $code")}"))) }  
      findViewById<LinearLayout>(R.id.whatsappRow).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/15555550123"))) }  
      findViewById<LinearLayout>(R.id.phoneRow).setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL,Uri.parse("tel:+15555550100"))) }  
      findViewById<LinearLayout>(R.id.emailRow).setOnClickListener { startActivity(Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@support.example"))) }  
   }  
   /**
    * Cancels before super.onDestroy so a late reply cannot update views that are gone.
    */
   override fun onDestroy() { pending?.cancel(); super.onDestroy() }  
}
