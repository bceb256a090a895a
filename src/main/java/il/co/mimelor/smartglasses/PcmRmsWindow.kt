/*
 * Measures loudness over windows of PCM audio fed in chunks of any size.
 */
package il.co.mimelor.smartglasses

import kotlin.math.log10

/**
 * Collects signed 16-bit little-endian PCM samples until at least 16,000 have
 * been observed. Returns full-scale RMS in dBFS; digital silence is represented
 * by Double.NEGATIVE_INFINITY.
 */
class PcmRmsWindow {
    private var squareSum = 0L
    private var samples = 0

    fun add(pcm: ByteArray, count: Int): Double? {
        var index = 0
        // A trailing odd byte is ignored and not carried into the next call.
        while (index + 1 < count) {
            val sample = (
                (pcm[index].toInt() and 0xff) or
                    (pcm[index + 1].toInt() shl 8)
                ).toShort().toLong()
            // Squares reach 2^30, so a Long sum stays exact over a window.
            squareSum += sample * sample
            samples++
            index += 2
        }
        if (samples < 16_000) return null

        val meanSquare = squareSum.toDouble() / samples
        squareSum = 0L
        samples = 0
        return if (meanSquare == 0.0) {
            Double.NEGATIVE_INFINITY
        } else {
            // A constant amplitude of 16384 gives a mean square of 2^28, a quarter of full scale,
            // about -6.02 dBFS.
            10.0 * log10(meanSquare / (32_768.0 * 32_768.0))
        }
    }
}
