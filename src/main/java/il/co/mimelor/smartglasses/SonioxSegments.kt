/*
 * Collapses transcript tokens into segments; only neighbours merge, so a returning speaker starts
 * a new segment.
 */
package il.co.mimelor.smartglasses

// Merges adjacent tokens that share speaker, language and finality; empty and control tokens are dropped.
internal fun groupSonioxTokens(tokens: List<SonioxSegment>): List<SonioxSegment> {
  val grouped = mutableListOf<SonioxSegment>()
  for (token in tokens) {
    // Skipped markers never split a group: the tokens on either side still merge if they match.
    if (token.text.isEmpty() || token.text in setOf("<end>", "<fin>")) continue
    val current = grouped.lastOrNull()
    if (
      current != null &&
      current.speaker == token.speaker &&
      current.language == token.language &&
      current.isFinal == token.isFinal
    ) {
      // The first known speech-start estimate is kept for the whole group.
      grouped[grouped.lastIndex] = current.copy(
        text = current.text + token.text,
        estimatedSpeechStart = current.estimatedSpeechStart ?: token.estimatedSpeechStart
      )
    } else {
      // Example: "Hel" and "lo" from A merge into "Hello"; a following token from B opens a new
      // entry.
      grouped += token
    }
  }
  return grouped
}
