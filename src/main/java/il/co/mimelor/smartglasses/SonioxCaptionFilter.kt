/*
 * Decides whether a caption token belongs on screen for the target language. Verdicts are
 * remembered per speaker and per stream (original or translation), so tokens with no language and
 * no letters, such as punctuation, follow that speaker's last verdict. With no target, only
 * non-translation tokens pass.
 */
package il.co.mimelor.smartglasses

internal class SonioxCaptionFilter(private val targetLanguage: String?) {
    private val previousVerdictBySpeaker = mutableMapOf<Pair<String, Boolean>, Boolean>()

    fun accepts(
        language: String,
        status: String,
        sourceLanguage: String,
        speaker: String,
        text: String,
        observePrevious: Boolean
    ): Boolean {
        val translation = status == "translation"
        val target = targetLanguage ?: return !translation
        // A translation into the language already spoken would duplicate the original, so it is
        // dropped.
        if (translation && sameCaptionLanguage(sourceLanguage, target)) return false
        val key = speaker to translation
        // Hebrew letters are accepted for a Hebrew target regardless of the reported language.
        val accepted = if (target == "he" && text.any { it.isLetter() && it.code in 0x0590..0x05FF }) {
            true
        } else if (sameCaptionLanguage(language, target) || translation && language.isBlank()) {
            true
        } else if (language.isBlank() && !text.any { it.isLetter() }) {
            // If no verdict has been recorded for this key, the lookup yields null, so the token
            // is rejected.
            previousVerdictBySpeaker[key] == true
        } else false
        if (observePrevious) {
            // Letterless tokens with no language never overwrite the stored verdict, so they
            // cannot flip later punctuation.
            if (language.isNotBlank() || text.any { it.isLetter() }) previousVerdictBySpeaker[key] = accepted
        }
        return accepted
    }
}
