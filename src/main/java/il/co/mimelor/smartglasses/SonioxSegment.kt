/*
 * One transcript piece: text, optional speaker, language and speech-start estimate, and finality.
 */
package il.co.mimelor.smartglasses

internal data class SonioxSegment(
  val text: String,
  val speaker: String?,
  val language: String?,
  val isFinal: Boolean,
  val estimatedSpeechStart: Long? = null
)
