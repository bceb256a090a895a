/*
 * Checks the caption helpers with plain JUnit and no Android runtime. The tests cover how
 * SonioxSegment tokens merge into groups and how speaker labels become indexes. They also check
 * which captions an untargeted filter accepts, which HTTP errors are retried, how input gain
 * scales 16-bit PCM, when background captions time out, when the transcript view returns to live,
 * and how validated networks are tracked. Each test builds its own objects, so no state carries
 * from one test to the next.
 */
package il.co.mimelor.smartglasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptionRulesTest {
    /**
     * Defaults to speaker "1", final and English, so each call states only what differs.
     */
    private fun token(text: String, speaker: String? = "1", final: Boolean = true, language: String? = "en") =
        SonioxSegment(text, speaker, language, final)

    @Test
    fun tokensGroupByNeighbourAndDropMarkers() {
        val grouped = groupSonioxTokens(
            listOf(
                token("Hel"), token("<end>"), token("lo"), token(""), token(" there", speaker = "2"),
                token("<fin>"), token(" you", speaker = "2", final = false), token(" back"),
            )
        )
        // Hel and lo join across the <end> marker and the empty token, and markers and empty
        // tokens leave no text; a change of speaker or of finality starts a new group.
        assertEquals(listOf("Hello", " there", " you", " back"), grouped.map { it.text })
        assertEquals(listOf(true, true, false, true), grouped.map { it.isFinal })
    }

    @Test
    fun speakersAreNumberedInFirstSeenOrder() {
        val map = SonioxSpeakerMap()
        // Labels are numbered in order of first appearance and a repeat keeps its index; null maps
        // to -1 without using up an index, so C still gets 2.
        assertEquals(listOf(0, 1, 0, -1, 2), listOf("B", "A", "B", null, "C").map { map.indexFor(it) })
    }

    @Test
    fun untargetedCaptionFilterDropsTranslations() {
        val untargeted = SonioxCaptionFilter(null)
        assertTrue(untargeted.accepts("en", "original", "", "1", "hi", true))
        assertFalse(untargeted.accepts("he", "translation", "en", "1", "hi", true))
    }

    @Test
    fun onlyExpiryAuthRateAndServerErrorsRetry() {
        assertTrue(shouldRetrySonioxError(400, "temp_api_key_session_expired"))
        assertTrue(listOf(401, 429, 500, 503).all { shouldRetrySonioxError(it, "") })
        assertFalse(listOf(400, 403, 404, 408).any { shouldRetrySonioxError(it, "") })
    }

    private fun pcm(vararg samples: Int) = ByteArray(samples.size * 2).also {
        // Writes each sample as little-endian 16-bit: 1000 becomes E8 03, and -1000 becomes 18 FC
        // because shr keeps the sign.
        samples.forEachIndexed { i, s -> it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte() }
    }

    @Test
    fun gainBoostsQuietAudioAndHoldsLoudAudioBelowFullScale() {
        val gain = SonioxInputGain()
        val quiet = pcm(*IntArray(1600) { if (it % 2 == 0) 1000 else -1000 })
        val level = gain.apply(quiet, 60, 7L, SonioxGainMeter.quietCheck)!!
        // apply scales the buffer in place: 1000 read back near 1995 is a factor of about 1.995,
        // which is 6 dB (20·log10 1.995), the rise asserted next.
        assertEquals(1995.0, ((quiet[0].toInt() and 0xFF) or (quiet[1].toInt() shl 8)).toDouble(), 2.0)
        assertEquals(6.0, level.outputDbfs - level.rawDbfs, 0.05)
        assertFalse(level.overload)
        val loud = pcm(*IntArray(1600) { 30_000 })
        val clipped = gain.apply(loud, 60, 8L, SonioxGainMeter.quietCheck)!!
        assertTrue(clipped.overload)
        assertTrue(((loud[0].toInt() and 0xFF) or (loud[1].toInt() shl 8)).toShort() <= 32_760)
        assertNull(SonioxInputGain().apply(pcm(1, 2, 3), 0, 0L, 0))
    }

    @Test
    fun backgroundCaptionsStopAfterTheFirstHideDeadline() {
        val timeout = BackgroundCaptionTimeout()
        assertNull(timeout.remaining(0))
        timeout.hide(1_000)
        timeout.hide(100_000)
        // 10 000 left at 201 000 puts the deadline at 211 000, which is 210 000 after the first
        // hide; the later hide at 100 000 did not push it out.
        assertEquals(10_000L, timeout.remaining(201_000))
        assertEquals(0L, timeout.remaining(400_000))
        timeout.clear()
        assertNull(timeout.remaining(400_000))
    }

    @Test
    fun viewportResumesLiveOnlyAtTheBottom() {
        val viewport = TranscriptViewport()
        viewport.beginReading()
        assertFalse(viewport.resumeAtBottom(3, 2))
        assertTrue(viewport.resumeAtBottom(2, 2))
        assertTrue(viewport.followsLive)
        assertFalse(viewport.resumeAtBottom(0, 2))
    }

    @Test
    fun networkChangesAreFirstThenReplaced() {
        val tracker = ValidatedNetworkTracker<String>()
        assertEquals(ValidatedNetworkChange.FIRST, tracker.validated("wifi"))
        assertEquals(ValidatedNetworkChange.UNCHANGED, tracker.validated("wifi"))
        // Losing a network that was never validated reports false; losing the tracked one reports
        // true, and the next validation then counts as a replacement, not a first.
        assertFalse(tracker.lost("cell"))
        assertTrue(tracker.lost("wifi"))
        assertEquals(ValidatedNetworkChange.REPLACED, tracker.validated("wifi"))
    }
}
