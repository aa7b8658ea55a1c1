package app.renlatec

import arena.ActorAnimal
import interaction.Interaction
import scene.SceneActions
import scene.TwoActorActivity
import village.VillageArena

/**
 * A two-actor scene built from its two actors; side A is [actorA]'s, side B [actorB]'s (any
 * two village actors: grandpa and grandma, grandpa and the dog, two cats). No script is bound
 * when it is built: the first side's scene task joins it ([SceneActions.joinScene]) and the scene
 * then takes the other actor's scene task ([ActorAnimal.partTask]) as the other side, as soon as
 * that one runs (or gives the other actor one, [createPartnerTask]).
 *
 * Side A's turn is [playTurn] (by default [stepPhoto]), side B's [playStep] (by default
 * [stepDance]); the per-round hook is [nextPhase] (by default [chooseAnims]) and the cleanup
 * [onLeave] (by default [resetBlend], then [clearPseudoZ]).
 */
open class DuoScene(private val actorA: ActorAnimal, private val actorB: ActorAnimal) :
    TwoActorActivity(null, null, StartMode.BOTH), Interaction {
    /**
     * The arena both actors live in.
     */
    val village: VillageArena
        get() = actorA.getArena()

    fun world(): VillageArena = village

    override fun sideOf(script: SceneActions): Boolean? = when (script.performer) {
        actorA -> true
        actorB -> false
        else -> null
    }

    override fun findPartner(sideA: Boolean): SceneActions? {
        val partner = if (sideA) actorA else actorB
        partner.partTask?.let { if (it.isRunning) return it }
        val task = createPartnerTask(sideA) ?: return null
        partner.runScript(task)
        return if (task.isRunning) task else null
    }

    /**
     * A scene task to run on the actor of side A (true) or B (false), which runs none; null to
     * wait for the actor's own. The scene runs it on the actor in place of what it does.
     */
    protected open fun createPartnerTask(sideA: Boolean): SceneActions? = null

    override fun playTurn(s: SceneActions) {
        stepPhoto(s)
    }

    override fun playStep(s: SceneActions) {
        stepDance(s)
    }

    /**
     * Side A's turn; a side with nothing to play finishes.
     */
    open fun stepPhoto(s: SceneActions) {
        s.finish()
    }

    /**
     * Side B's turn; a side with nothing to play finishes.
     */
    open fun stepDance(s: SceneActions) {
        s.finish()
    }

    override fun nextPhase() {
        chooseAnims()
    }

    /**
     * Runs after each round.
     */
    open fun chooseAnims() {
    }

    override fun onLeave() {
        resetBlend()
    }

    /**
     * Undoes what the scene changed on its actors' looks, once it is over.
     */
    open fun resetBlend() {
        clearPseudoZ()
    }

    /**
     * Puts the actors' drawing order back, once the scene is over.
     */
    open fun clearPseudoZ() {
    }
}
