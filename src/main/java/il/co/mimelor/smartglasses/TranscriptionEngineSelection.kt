/*
 * Always picks SONIOX; this build has no runtime engine switch.
 */
package il.co.mimelor.smartglasses

/** Fixed engine selection for this build. */
object TranscriptionEngineSelection {
    val active: TranscriptionEngine = TranscriptionEngine.SONIOX
}
