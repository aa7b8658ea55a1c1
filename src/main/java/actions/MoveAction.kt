package actions

import action.ActionBase
import app.grandpa.GrandpaScene
import villagers.HumanActor

/**
 * A move made by a grandpa scene's own rules: [update] moves the actor each frame through the
 * scene ([grandpa]), which is the scene the actor runs when the step starts. [onRestore] readies
 * the actor first.
 */
open class MoveAction : ActionBase() {
    lateinit var grandpa: GrandpaScene

    override fun getName(): String? = describe()

    override fun start() {
        val actor = performer as? HumanActor ?: throw IllegalStateException("${describe()} runs on no villager")
        grandpa = actor.getSceneAnimations() as? GrandpaScene
            ?: throw IllegalStateException("${describe()} runs outside a grandpa scene")
        onRestore()
    }

    /**
     * Readies the actor for the move.
     */
    protected open fun onRestore() {
    }

    open fun describe(): String = "move"
}
