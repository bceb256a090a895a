package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.job.JobParameters
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.cloud.CloudStandIn

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LicenceServerTest {
    companion object {
        private lateinit var cloud: CloudStandIn
        @BeforeClass @JvmStatic fun up() { cloud = CloudStandIn().start() }
        @AfterClass @JvmStatic fun down() { cloud.close() }

        /** Runs the main looper until [done] holds; the network work runs on other threads. */
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }

    @Before
    fun deviceHasAnId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }

    @Test
    fun statusAndActivationAreRefusedAndStoreNoLicence() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val client = OriginalStvClient(BuildConfig.SONIOX_TOKEN_URL.toHttpUrl())
        val replies = mutableListOf<OriginalStvReply>()
        client.request(activity, "status") { replies += it }
        waitFor { replies.size == 1 }
        client.request(activity, "activate", "STV-CODE-1234") { replies += it }
        waitFor { replies.size == 2 }
        assertEquals(null, replies[0].error)
        assertFalse(replies[0].data!!.getBoolean("active"))
        assertEquals("LICENSE_CODE_INVALID", replies[1].error)
        assertFalse(activity.getSharedPreferences("license", 0).getBoolean("activated", false))
    }

    @Test
    fun tokenChainReportsTheIssuerRefusalWithoutRetry() {
        FirebaseAuth.getInstance().signInAnonymously()
        waitFor { FirebaseAuth.getInstance().currentUser != null }
        val provider = CloudTemporaryTokenProvider(
            BuildConfig.SONIOX_TOKEN_URL.toHttpUrl(),
            FirebaseCloudIdentityProvider(FirebaseAuth.getInstance(), FirebaseAppCheck.getInstance()),
        )
        val results = mutableListOf<TokenResult>()
        provider.requestToken { results += it }
        waitFor { results.isNotEmpty() }
        val failure = results.single() as TokenResult.Failure
        assertEquals(TokenProviderIssue.ACTIVATION_REQUIRED, failure.issue)
        assertFalse(failure.retryable)
    }

    @Test
    fun profileJobRunsAsTheSystemRunsItAndRejectsTheServedProfile() {
        val job = Robolectric.buildService(MotherProfileJob::class.java).create().get()
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        assertTrue(job.onStartJob(params))
        waitFor { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
        assertEquals(0L, MotherProfiles.snapshot().revision)
    }

    @Test
    fun blockedDeviceRecordClosesTheCaptionConnection() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = mutableListOf<String>()
        val transcriber = SonioxTranscriber(activity, { CancelTokenRequest {} }, onSegments = {}, onError = { errors += it })
        transcriber.connect()
        val record = FirebaseFirestore.getInstance().collection("devices").document(originalStvDeviceId(activity))
        record.set(mapOf("active" to false))
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("המכשיר חסום"), errors)
        record.set(emptyMap())
    }
}
