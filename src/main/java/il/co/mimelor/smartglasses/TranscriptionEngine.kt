/*
 * Speech engines this build can choose from; it has one entry.
 */
package il.co.mimelor.smartglasses

/** The speech-to-text engine this client build may use. */
enum class TranscriptionEngine {
    SONIOX,
}
