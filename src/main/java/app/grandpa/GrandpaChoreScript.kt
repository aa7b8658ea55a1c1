package app.grandpa

/**
 * One of grandpa's chores about the house, by [variant]: collecting the eggs in the chicken
 * yard (0), hanging out the washing (1), carrying firewood from the stump (2) or beating the
 * rug (3). He goes home after it.
 */
class GrandpaChoreScript(private val variant: Int) : GrandpaAction("grandpa_chore") {
    override fun doStart() {
        val (place, folder) = CHORES[variant]
        goTo(place)
        playLoop(folder, 2, 4)
        goHome()
    }

    private companion object {
        /** The washing line, right of the house. */
        const val LINE = 40

        val CHORES = arrayOf(
            CHICKEN_YARD to "chore/collect_eggs",
            LINE to "chore/hang_laundry",
            STUMP to "chore/carry_firewood",
            PORCH to "chore/beat_carpet"
        )
    }
}
