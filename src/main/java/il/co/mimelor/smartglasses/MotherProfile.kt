/*
 * Replaces rule keys with their values in final Hebrew segments only. Longer keys are tried first
 * so they win over prefixes. The lookarounds stop matches inside words, and because keys are
 * escaped, the matched text always equals a key.
 */
package il.co.mimelor.smartglasses

internal data class MotherProfile(val revision: Long, val rules: Map<String, String>) {
    private val pattern = rules.keys.takeIf { it.isNotEmpty() }?.let { corrections ->
        Regex("(?<![\\p{L}\\p{M}\\p{N}_])(?:" +
            corrections.sortedByDescending { it.length }.joinToString("|") { Regex.escape(it) } +
            ")(?![\\p{L}\\p{M}\\p{N}_])")
    }
    fun apply(segment: SonioxSegment): SonioxSegment {
        if (!segment.isFinal || segment.language != "he" || pattern == null) return segment
        return segment.copy(text = pattern.replace(segment.text) { rules.getValue(it.value) })
    }
}
