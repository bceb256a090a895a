/*
 * Holds the state shared between the gain screen and the audio path; @Volatile makes each field's
 * writes visible across threads.
 */
package il.co.mimelor.smartglasses

object SonioxGainMeter {

    const val PREFERENCE = "sonioxInputGainTenthsDb"

    data class Level(
        val rawDbfs: Double,
        val outputDbfs: Double,
        val overload: Boolean,
        val measuredAt: Long,
        val quietId: Int,
        val quietResult: QuietResult?,
    )

    enum class QuietResult {
        NORMAL,
        LOUD,
        UNSTABLE,
    }

    @Volatile
    var level: Level? = null

    @Volatile
    var gainTenths: Int = 0

    /**
     * Request counter bumped by the gain screen and echoed back in Level.quietId.
     */
    @Volatile
    var quietCheck: Int = 0
}
