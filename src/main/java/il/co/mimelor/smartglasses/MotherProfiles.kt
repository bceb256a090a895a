/*
 * Keeps a signed Hebrew corrections profile current by loading a stored envelope at start, then
 * downloading newer ones over an authenticated POST. Each envelope must pass verify before it is
 * used. Only a higher revision is saved and published. All loading and syncing runs on one
 * single-threaded scheduler, so the stored-profile load, periodic sync, resume refresh and job
 * sync run one at a time in queue order. The profile in memory sits in a volatile field that
 * snapshot reads. The other entry points call start first, so scheduling is set up before any
 * sync.
 */
package il.co.mimelor.smartglasses

import android.app.ActivityManager
import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Future
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object MotherProfiles {
    private const val ENDPOINT = BuildConfig.MOTHER_SYNC_URL
    private const val MAX_BYTES = 8192
    private const val ROOT_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEEsuPNy/D9MDwcxPIPuo4SC" +
            "ctzqHlUORj/wN92afdSqYwPTISuxhqspR1vT0/NC4I3FHI0DvJ5khFzzEYNkCMQ=="

    /**
     * Revision 0 means nothing is loaded yet; any verified profile replaces it because verify
     * requires a revision above 0.
     */
    @Volatile private var current = MotherProfile(0L, emptyMap())
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Only read and set inside the synchronized start, so the load and the periodic task are
     * queued once per process.
     */
    private var started = false

    @Synchronized
    fun start(context: Context) {
        if (started) return
        started = true
        val preferences = context.applicationContext.getSharedPreferences(
            "mother_profiles",
            Context.MODE_PRIVATE,
        )
        // Queued before any sync, so current reflects the stored profile before the first revision
        // comparison; a stored envelope that fails verify is ignored and current stays at revision
        // 0.
        executor.execute {
            preferences.getString("signedProfile", null)?.let { envelope ->
                runCatching { verify(envelope) }.onSuccess { current = it }
            }
        }
        // The first run comes after 10 seconds, then 30 seconds after each run ends; runs never
        // overlap on the single thread. It holds the application context, never an activity.
        val appContext = context.applicationContext
        executor.scheduleWithFixedDelay({
            val process = ActivityManager.RunningAppProcessInfo()
            // Fills process with this process's importance, where lower numbers mean more
            // important, so the comparison below passes for foreground and visible states.
            ActivityManager.getMyMemoryState(process)
            // Only sync while the app is visible.
            if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                synchronize(appContext)
            }
        }, 10, 30, TimeUnit.SECONDS)
    }

    fun refreshOnResume(context: Context) {
        start(context)
        // Runs after anything already queued, including the initial stored-profile load.
        executor.execute { synchronize(context.applicationContext) }
    }

    fun syncForJob(context: Context, complete: (Boolean) -> Unit): Future<*> {
        start(context)
        // complete is called on the executor thread with synchronize's result.
        return executor.submit(Runnable { complete(synchronize(context.applicationContext)) })
    }

    fun snapshot() = current

    /**
     * Returns true both when a newer revision was stored and when the server's revision is not
     * newer; on any failure it logs the stage name and returns false.
     */
    private fun synchronize(context: Context): Boolean {
        val preferences = context.getSharedPreferences("mother_profiles", Context.MODE_PRIVATE)
        return try {
            val envelope = download(context)
            val profile = verify(envelope)
            // Example: a server revision of 5 while current is 5 counts as success without writing
            // anything.
            if (profile.revision <= current.revision) return true
            // Persisting before publishing keeps the stored envelope no older than current; a
            // failed commit throws, and current stays unchanged.
            check(preferences.edit().putString("signedProfile", envelope).commit())
            current = profile
            Log.i("STV_MOTHER", "profile revision=${profile.revision}")
            // Fetch again in case an even newer revision is available.
            executor.execute { synchronize(context) }
            true
        } catch (exception: Exception) {
            // Errors that are not SyncFailure, such as require failures in verify or the size
            // check, are reported as stage profile.
            val stage = (exception as? SyncFailure)?.stage ?: "profile"
            Log.w("STV_MOTHER", "profile sync failed stage=$stage")
            false
        }
    }

    private class SyncFailure(val stage: String) : Exception()

    /**
     * Rethrows SyncFailure unchanged so an inner stage such as empty-id-token is not replaced by
     * the outer stage name; any other exception, including an await timeout, becomes
     * SyncFailure(stage).
     */
    private fun <T> atStage(stage: String, block: () -> T): T = try {
        block()
    } catch (failure: SyncFailure) {
        throw failure
    } catch (_: Exception) {
        throw SyncFailure(stage)
    }

    private fun download(context: Context): String {
        val user = FirebaseAuth.getInstance().currentUser ?: throw SyncFailure("no-firebase-session")
        val token = atStage("firebase-id-token") {
            Tasks.await(user.getIdToken(false), 10, TimeUnit.SECONDS).token
                ?: throw SyncFailure("empty-id-token")
        }
        val appCheck = atStage("app-check") {
            TranscriptionAppCheck.install(context)
            Tasks.await(
                FirebaseAppCheck.getInstance().getAppCheckToken(false),
                10,
                TimeUnit.SECONDS,
            ).token
        }
        val body = JSONObject()
            .put("packageName", "il.co.mimelor.smartglasses")
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("versionName", "1.8-mother")
            .put("profileRevision", current.revision)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 7_000
            connection.readTimeout = 8_000
            // A redirect response carries a 3xx code, so it fails below as http-3xx.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Firebase-AppCheck", appCheck)
            // Sends a fixed Content-Length equal to the encoded body size.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            connection.responseCode.let { code ->
                if (code != HttpURLConnection.HTTP_OK) throw SyncFailure("http-$code")
            }
            connection.inputStream.use { input ->
                val bytes = ByteArray(MAX_BYTES + 1)
                var size = 0
                while (size < bytes.size) {
                    val read = input.read(bytes, size, bytes.size - size)
                    if (read == -1) break
                    size += read
                }
                require(size <= MAX_BYTES)
                String(bytes, 0, size, Charsets.UTF_8)
            }
        } catch (exception: IOException) {
            // Only IOExceptions get an https- stage; the size require propagates as it is.
            throw SyncFailure("https-${exception.javaClass.simpleName}")
        } finally {
            connection.disconnect()
        }
    }

    internal fun verify(envelope: String, publicKey: String = ROOT_KEY): MotherProfile {
        // The limit counts UTF-8 bytes, the same as download.
        require(envelope.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val document = JSONObject(envelope)
        val payloadBytes = Base64.decode(document.getString("payload"), Base64.NO_WRAP)
        val signature = Base64.decode(document.getString("signature"), Base64.NO_WRAP)
        // The public key is Base64 of an X.509-encoded EC key, verified with SHA256withECDSA.
        val key = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)),
        )
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            // The signature covers the raw decoded payload bytes, checked before they are parsed.
            update(payloadBytes)
        }
        require(verifier.verify(signature))
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        require(payload.getInt("schema") == 1)
        require(payload.getString("channel") == "mother-commercial")
        val revision = payload.getLong("revision")
        require(revision > 0L)
        val source = payload.getJSONObject("hebrewCorrections")
        // At most 20 corrections are accepted.
        require(source.length() <= 20)
        val corrections = source.keys().asSequence().associateWith { source.getString(it).also { value ->
            require(it.length in 1..64 && value.length in 1..64)
            require(it == it.trim() && value == value.trim())
            require(it.none(Char::isISOControl) && value.none(Char::isISOControl))
            // Removing the listed characters from the value must give exactly the key, so a value
            // may only add those characters; a value that changes or drops any other character
            // fails.
            require(value.replace(Regex("[\u05B0-\u05BC\u05C1\u05C2\u05C7]"), "") == it)
        } }
        return MotherProfile(revision, corrections)
    }
}
