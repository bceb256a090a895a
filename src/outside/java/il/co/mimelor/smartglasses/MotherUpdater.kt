/*
 * Looks for a newer build of this app in a small JSON manifest, asks the user whether to update,
 * and if needed first sends them to grant install-from-unknown-sources permission. It then
 * downloads the APK and checks its size, SHA-256, package name, version and signer before handing
 * it to the system installer. Network and file work run on plain background threads, and every UI
 * step goes back through onScreen. awaitingPermission links authorizeDownload to the settings
 * result callback. The result launcher is registered in the constructor, so AndroidX requires the
 * updater to be created before the activity is started.
 */
package il.co.mimelor.smartglasses

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

private const val url = "https://updates.example/updates/mother/stable.json"

// Largest accepted update manifest, in bytes.
private const val MaxBytes = 8192L

// SHA-256 of the signing certificate the app and its updates must carry.
private const val ExpectedCertificate = "cd77ab5fbc82925220f6b134dae7659f51761e254205804fc58ec19c1b0aebbd"

class MotherUpdater(private val activity: AppCompatActivity) {
    /**
     * Set only while the user is on the settings screen, and consumed by the installerSettings
     * callback.
     */
    private var awaitingPermission: MotherUpdate? = null
    private val packages = activity.packageManager
    /**
     * Lazy, so the first read happens on a background thread inside runCatching, where a lookup
     * failure is caught.
     */
    private val installed by lazy { packages.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES) }
    /**
     * With redirects off, requests reach only the given host. Each call, body included, is capped
     * at three minutes.
     */
    private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(3, TimeUnit.MINUTES)
            .build()
    /**
     * The pending update is cleared first so that a later result cannot start it again, and the
     * download runs only if permission was granted.
     */
    private val installerSettings = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val update = awaitingPermission
        awaitingPermission = null
        if (update != null && activity.packageManager.canRequestPackageInstalls()) download(update)
    }

    fun check() {
        Thread {
            val update = runCatching {
                if (!hasOriginalSigner(installed)) return@runCatching null
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    check(response.isSuccessful); val body = requireNotNull(response.body); val source = body.source()
                    // request(MaxBytes + 1) returns true only when more than 8192 bytes are
                    // available, so a 9000-byte body fails and no dialog appears.
                    require(!source.request(MaxBytes + 1)); parseMotherUpdate(source.readUtf8(), installed.longVersionCode)
                }
            }.getOrNull() ?: return@Thread
            onScreen { AlertDialog.Builder(activity).setTitle("קיים עדכון חדש").setPositiveButton("עדכן עכשיו") { _, _ -> authorizeDownload(update) }.setNegativeButton("לא עכשיו", null).show() }
        }.start()
    }

    private fun authorizeDownload(update: MotherUpdate) {
        if (packages.canRequestPackageInstalls()) {
            download(update)
            return
        }
        awaitingPermission = update
        // If no activity can handle the settings intent, launch throws, so the pending update is
        // dropped and an error is shown.
        if (runCatching { installerSettings.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))) }.isFailure) {
            awaitingPermission = null; showError()
        }
    }

    private fun download(update: MotherUpdate) {
        Toast.makeText(activity, "מוריד ומאמת עדכון…", Toast.LENGTH_SHORT).show()
        Thread {
            var file: File? = null
            val staged = runCatching {
                val directory = File(activity.cacheDir, "mother-updates").apply { check(isDirectory || mkdirs()) }
                file = File.createTempFile("mother-", ".apk", directory)
                val digest = MessageDigest.getInstance("SHA-256")
                client.newCall(Request.Builder().url(update.url).build()).execute().use { response ->
                    check(response.isSuccessful); val body = requireNotNull(response.body); val explicit = body.contentLength()
                    // A length of -1 means the server sent none, and then only the streamed count
                    // below decides.
                    check(explicit == -1L || explicit == update.bytes); var total = 0L; val buffer = ByteArray(65536)
                    // The limit is checked before each chunk is written. With bytes = 1000 and two
                    // 600-byte reads, the second check sees 1200 and fails.
                    body.byteStream().use { input -> file!!.outputStream().use { output -> while (true) { val size = input.read(buffer); if (size < 0) break; check(total + size <= update.bytes); total += size; digest.update(buffer, 0, size); output.write(buffer, 0, size) } } }
                    check(total == update.bytes)
                }
                check(digest.digest().hex() == update.sha256)
                val apk = requireNotNull(packages.getPackageArchiveInfo(file!!.path, PackageManager.GET_SIGNING_CERTIFICATES))
                // The installed signer is checked again here because time has passed since
                // check(). The new version must be strictly higher than the installed one.
                check(apk.packageName == activity.packageName && apk.longVersionCode == update.versionCode && update.versionCode > installed.longVersionCode && hasOriginalSigner(installed) && hasOriginalSigner(apk))
                if (Build.VERSION.SDK_INT >= 36) {
                    // 2 is the minimum APK signature scheme version to accept.
                    val verifiedSigning = PackageManager.getVerifiedSigningInfo(file!!.path, 2)
                    check(verifiedSigning.apkContentsSigners?.singleOrNull()?.certificateDigest() == ExpectedCertificate)
                }
                file!!
            }.isSuccess
            // file stays null if the temporary file could not be created, so the delete call is
            // null-safe.
            if (!staged) { file?.delete(); onScreen { showError() }; return@Thread }
            onScreen {
                val opened = runCatching {
                    // getUriForFile throws if no provider has this authority, and that is caught
                    // below. On success the file is kept for the installer to read.
                    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.motherupdates", file!!)
                    activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); Unit
                }
                if (opened.isFailure) { file?.delete(); showError() }
            }
        }.start()
    }

    private fun hasOriginalSigner(info: PackageInfo) = info.packageName == "il.co.mimelor.smartglasses" && info.signingInfo?.apkContentsSigners?.singleOrNull()?.certificateDigest() == ExpectedCertificate
    private fun Signature.certificateDigest() = MessageDigest.getInstance("SHA-256").digest(toByteArray()).hex()
    /**
     * Masking with 0xFF prints a byte of -1 as "ff" instead of a negative value.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    /**
     * Drops the action when the activity is finishing or destroyed, so late background results
     * never touch a dead window.
     */
    private fun onScreen(action: () -> Unit) { activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) action() } }
    private fun showError() = Toast.makeText(activity,"לא ניתן לאמת או לפתוח את העדכון.",Toast.LENGTH_LONG).show()
}
