/*
 * Splits an audio chunk into frames of at most 16,384 bytes, or returns null if the chunk is
 * empty, has an odd size, or would overfill a 65,536-byte queue.
 */
package il.co.mimelor.smartglasses

fun proxyFrameSizes(audioBytes: Int, queuedBytes: Long): List<Int>? {
    if (audioBytes <= 0 || audioBytes % 2 != 0 || queuedBytes < 0 || queuedBytes > 65_536 ||
        audioBytes > 65_536 - queuedBytes
    ) return null
    val frames = mutableListOf<Int>()
    var remaining = audioBytes
    while (remaining > 0) {
        val frame = minOf(16_384, remaining)
        frames += frame
        remaining -= frame
    }
    return frames
}
