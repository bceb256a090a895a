/*
 * Watches the first reported recording configuration for client silencing and copies that flag to
 * the service, publishing capture status only when it flips.
 */
package il.co.mimelor.smartglasses

import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.util.Log

internal class SonioxRecordingCallback(
  private val generation: Int,
  private val service: SonioxMicrophoneService
) : AudioManager.AudioRecordingCallback() {
  override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
    // Callbacks left over from an earlier capture generation, or arriving after the service stops
    // running, are ignored.
    if (generation != service.captureGeneration || !service.running) return
    val active = configs.firstOrNull() ?: return
    val silenced = active.isClientSilenced
    if (service.silenced == silenced) return
    service.silenced = silenced
    Log.i("STV_MIC_SERVICE", "Microphone silenced=$silenced")
    service.publishCaptureStatus()
  }
}
