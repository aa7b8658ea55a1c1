package catwander

import animal.script.Animal
import animal.script.Pose
import script.Actor

/**
 * The animal takes [pose] (sits, lies down), playing the clips that take it there.
 */
class SitDown(private val pose: Pose) : Actor() {
    private var step: Actor? = null

    override fun start() {
        val animal = performer as Animal
        if (animal.pose == pose) {
            finish()
            return
        }
        val change = animal.createPoseActivity(pose)
        step = change
        change.onDone { if (!isEnded) finish() }
        change.startOn(animal)
    }

    override fun update2(dt: Float) {
        step?.advance(dt)
    }

    override fun cancel() {
        step?.cancel()
        super.cancel()
    }
}
