/*
 * Defines startup variants, each switching on a subset of three optimisation flags; BASELINE
 * enables none and COMBINED enables all.
 */
package il.co.mimelor.smartglasses

/** Startup optimisation variants selectable through a preference. */
enum class SonioxStartupExperiment(
  val label: String,
  val reuseFirebase: Boolean = false,
  val fasterOpeningAudio: Boolean = false,
  val fastReopen: Boolean = false
) {
  BASELINE("השוואה לגרסה 32"),
  FIREBASE("אסימון Firebase בלבד", reuseFirebase = true),
  BUFFER("קצב שליחת שמע בלבד", fasterOpeningAudio = true),
  REOPEN("פתיחה חוזרת בלבד", fastReopen = true),
  COMBINED("כל השיפורים", reuseFirebase = true, fasterOpeningAudio = true, fastReopen = true);

  companion object {
    const val PREFERENCE = "sonioxStartupExperiment33"

    /**
     * Matches on the entry name, not the label; null or unknown values fall back to COMBINED
     * rather than BASELINE.
     */
    fun fromPreference(value: String?): SonioxStartupExperiment =
      entries.firstOrNull { it.name == value } ?: COMBINED
  }
}
