package village

import arena.Acceptance as ActivityResult
import scene.SceneActions
import random.RandomSource

/**
 * Base activity that finishes after a random number of repeats.
 */
abstract class RandomRepeatActivity : SceneActions("randomRepeat") {
    var chance: Float = 0.5f
    protected var minRepeats: Int = 1
    private var maxRepeats: Int = 50

    private var period: Float = 1.0f
    private var repeatCount: Int = 0

    init {
        // The queue starts over each time it drains, until shouldRepeat finishes the activity.
        setLooping(true)
    }

    /**
     * Passes on every activity id.
     */
    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun shouldRepeat(): Boolean {
        // After minRepeats, each run finishes with the given chance; after maxRepeats it always finishes.
        repeatCount++
        val shouldExit: Boolean = repeatCount > minRepeats && RandomSource.Default.nextFloat() < (chance / period) || repeatCount > maxRepeats
        if (shouldExit) {
            finish()
        }
        return shouldExit
    }
}
