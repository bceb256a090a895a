/*
 * Sets up Firebase App Check so that transcription backend calls carry Play Integrity attestation.
 */
package il.co.mimelor.smartglasses

import android.content.Context
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory

object TranscriptionAppCheck {
    /**
     * Must run before any App Check token is fetched, so that those tokens come from Play
     * Integrity.
     */
    fun install(context: Context) {
        // Only the Play Integrity provider is installed here; no debug provider.
        FirebaseAppCheck.getInstance()
            .installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance(),
            )
    }
}
