/*
 * Runs app components under Robolectric against a CloudStandIn that is started once for the whole
 * class. One test checks that the profile job rejects the profile it is served. The other checks
 * that a device record marked inactive cuts an open caption connection. Replies arrive on other
 * threads, so each test spins the main looper with waitFor until the awaited state appears.
 */
package il.co.mimelor.smartglasses

import android.app.Activity
import android.app.job.JobParameters
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
        fun waitFor(seconds: Long = 30, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!done()) {
                // check throws IllegalStateException once the deadline passes, so a stuck test
                // fails instead of hanging.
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
    fun profileJobRunsAsTheSystemRunsItAndRejectsTheServedProfile() {
        val job = Robolectric.buildService(MotherProfileJob::class.java).create().get()
        // An empty parcel yields blank job parameters, which are enough for onStartJob; returning
        // true means the job ends later through jobFinished.
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        assertTrue(job.onStartJob(params))
        waitFor { shadowOf(job).isJobFinished }
        assertTrue(shadowOf(job).isRescheduleNeeded)
        // A reschedule was requested, and revision 0 shows that no profile was taken.
        assertEquals(0L, MotherProfiles.snapshot().revision)
    }

    @Test
    fun blockedDeviceRecordClosesTheCaptionConnection() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val errors = mutableListOf<String>()
        // The token provider never calls back, so no token arrives and the error has to come from
        // the device record.
        val transcriber = SonioxTranscriber(activity, { CancelTokenRequest {} }, onSegments = {}, onError = { errors += it })
        transcriber.connect()
        val record = FirebaseFirestore.getInstance().collection("devices").document(originalStvDeviceId(activity))
        record.set(mapOf("active" to false))
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("המכשיר חסום"), errors)
        // Clears the record so later tests in this class, which share the running CloudStandIn, do
        // not see the device as blocked.
        record.set(emptyMap())
    }
}
