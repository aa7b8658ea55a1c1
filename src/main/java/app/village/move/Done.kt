package app.village.move

import scene.SceneActions
import script.Actor

/**
 * Says a side of a two-actor scene is done: the script it is queued in leaves the scene once its
 * queue has drained (a block set with [SceneActions.onFinish] still runs first) and goes on by
 * itself. Queued in a script that plays in no scene, it finishes the script.
 */
class Done : Actor() {
    private var script: SceneActions? = null

    /**
     * Names the script this step ends; without it the step looks for the script running it.
     */
    fun bindScript(owner: SceneActions) {
        if (script == null) script = owner
    }

    override fun start() {
        val owner = script ?: (performer?.script as? SceneActions)?.findRunner(this)
        if (owner != null) {
            if (owner.isInScene()) owner.exitScene() else owner.finish()
        }
        finish()
    }
}
