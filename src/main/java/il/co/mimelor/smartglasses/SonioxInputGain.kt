/*
 * Boosts 16-bit PCM chunks in place by a requested gain, lowering it for loud chunks so samples
 * stay below full scale, while summing raw and boosted energy across calls. After 1600 samples,
 * apply returns a Level with both dBFS values and resets those sums; before that it returns null.
 * A change in quietCheck starts a 40-report check of the raw level, and its verdict is carried on
 * later Levels.
 */
package il.co.mimelor.smartglasses

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

internal class SonioxInputGain {
  /**
   * Starts infinite so the first chunk takes its ceiling gain. It then rises 4% per chunk, capped
   * by each chunk's ceiling, and snaps to 1.0 when no gain is requested.
   */
  private var releaseGain = Double.POSITIVE_INFINITY
  private var outputSquares = 0L
  private var rawSquares = 0L
  private var samples = 0
  private var peak = 0
  private var overload = false
  private var quietRequest = SonioxGainMeter.quietCheck
  private var quietWindows = 0
  private var quietMin = Double.POSITIVE_INFINITY
  private var quietMax = Double.NEGATIVE_INFINITY
  private var quietPeak = 0
  private var quietResult: SonioxGainMeter.QuietResult? = null

  /** Scales 16-bit little-endian PCM in place and reports levels once enough samples are collected. */
  fun apply(pcm: ByteArray, gainTenths: Int, now: Long, quietCheck: Int): SonioxGainMeter.Level? {
    var chunkPeak = 0
    for (i in 0 until pcm.size - 1 step 2) chunkPeak = maxOf(chunkPeak, abs(sample(pcm, i)))

    // Clamped to 0..60, so 20 gives 10^0.1 ≈ 1.26 and 60 gives about 2.0.
    val targetGain = 10.0.pow(gainTenths.coerceIn(0, 60) / 200.0)
    // Example: a target of 2.0 with a chunk peak of 20000 gives a ceiling of 1.638, which marks
    // the chunk as clipped.
    val ceilingGain = if (chunkPeak == 0) targetGain else minOf(targetGain, 32760.0 / chunkPeak)
    val clipped = targetGain > 1.0 && ceilingGain < targetGain
    releaseGain = if (targetGain == 1.0) 1.0 else minOf(ceilingGain, releaseGain * 1.04)
    overload = overload || clipped || chunkPeak >= 32760
    peak = maxOf(peak, chunkPeak)

    for (i in 0 until pcm.size - 1 step 2) {
      val original = sample(pcm, i)
      val scaled = if (releaseGain == 1.0) original else (original * releaseGain).roundToInt().coerceIn(-32768, 32767)
      if (scaled != original) {
        pcm[i] = scaled.toByte()
        pcm[i + 1] = (scaled shr 8).toByte()
      }
      rawSquares += original.toLong() * original
      outputSquares += scaled.toLong() * scaled
      samples++
    }
    if (samples < 1600) return null

    val rawDb = dbfs(rawSquares, samples)
    val outputDb = dbfs(outputSquares, samples)
    if (quietCheck != quietRequest) {
      quietRequest = quietCheck
      quietWindows = 40
      quietMin = Double.POSITIVE_INFINITY
      quietMax = Double.NEGATIVE_INFINITY
      quietPeak = 0
      quietResult = null
    }
    if (quietWindows > 0) {
      quietMin = minOf(quietMin, rawDb)
      quietMax = maxOf(quietMax, rawDb)
      quietPeak = maxOf(quietPeak, peak)
      quietWindows--
      if (quietWindows == 0) quietResult = evaluateQuiet()
    }
    val level = SonioxGainMeter.Level(rawDb, outputDb, overload, now, quietRequest, quietResult)
    rawSquares = 0
    outputSquares = 0
    samples = 0
    overload = false
    peak = 0
    return level
  }

  /**
   * Windows that are all silent give -infinity and so UNSTABLE. A spread over 4 dB, or a peak more
   * than 16 dB above the loudest mean, is also unstable.
   */
  private fun evaluateQuiet(): SonioxGainMeter.QuietResult = when {
    quietMax.isInfinite() || quietMax.isNaN() -> SonioxGainMeter.QuietResult.UNSTABLE
    quietMax - quietMin > 4.0 ||
      20 * log10(quietPeak / 32768.0) - quietMax > 16.0 ->
      SonioxGainMeter.QuietResult.UNSTABLE
    quietMin > -42.0 -> SonioxGainMeter.QuietResult.LOUD
    else -> SonioxGainMeter.QuietResult.NORMAL
  }

  private fun sample(pcm: ByteArray, i: Int): Int =
    ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()

  /**
   * Mean square relative to full scale squared: a full-scale square wave gives 0, and silence
   * gives -infinity.
   */
  private fun dbfs(sum: Long, count: Int): Double =
    10 * log10(sum.toDouble() / count / (32768.0 * 32768.0))
}
