package grandfather

import app.grandpa.GrandpaAction

/**
 * Grandpa exercises in the yard: one of two workouts (variant 0 or 1) or yoga (2), then goes
 * home.
 */
class ExerciseScript(private val variant: Int) : GrandpaAction("grandpa_exercise") {
    override fun doStart() {
        goTo(YARD)
        playLoop(FOLDERS[variant])
        goHome()
    }

    private companion object {
        val FOLDERS = arrayOf("workout/squats", "workout/push_ups", "yoga")
    }
}
