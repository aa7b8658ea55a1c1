/*
 * Runs grandma's knitting scene with the cat as target. Each tick it pushes the cat toward the
 * knit interaction's target state and starts the interaction once the cat matches; otherwise it
 * replays the default knitting animation and counts an attempt, ending the scene after more than
 * maxAttempts. onStart must run before onTick, because it creates the lateinit knitInteraction
 * that onTick reads. The nested factory configures the activity and builds a fresh scene each
 * time.
 */
package app.grandpa

import app.script.WrapAction
import app.renlatec.KnitInteraction
import app.village.move.WaitAction
import catwander.CatActor
import config.CharacterConfig
import script.Actor
import grandma.Scene
import village.ActionGroup
import village.ArenaActivity
import village.CharacterId
import kotlin.random.Random

class GrandmaKnitScene : Scene("grandma_knit") {

    private var maxAttempts = 10

    private var attempts = 0

    private lateinit var knitInteraction: KnitInteraction
    /**
     * Rolled once per instance, with a 50% chance, so the ending animation for a given scene is
     * fixed from construction.
     */
    private val useFatality = Random.nextDouble() < 0.5

    private fun playEndingSequence() {
        playAnimation("bench/knitting/${if (useFatality) "fatality" else "end"}")
        playAnimation("bench/end")
        val group = ActionGroup()
        group.setExclusive(true)
        // An empty exclusive group runs alongside the queue, and a wait is queued after the two
        // ending animations.
        runAlongside(WrapAction(group))
        queue(WaitAction())
    }

    companion object

    class GrandmaKnitFactory : ArenaActivity() {
        init {
            setPoint(34)
            setSpeed(CharacterConfig.speeds().getValue(CharacterId.GRANDMA))
            setDuration(65f)
            setExclusive(true)
        }

        override fun createAction(): Actor {
            return GrandmaKnitScene()
        }
    }

    private val knitTarget: CatActor get() = world().cat()

    override fun onTick() {
        // When the interaction reports FINISH, the whole block is skipped and the tick falls
        // through to another knit and an attempt.
        if (knitInteraction.knitState() != KnitInteraction.KnitState.FINISH) {
            val state = knitInteraction.targetState()
            // A new state is requested only when the cat has none pending, so repeated ticks don't
            // pile up the same request.
            if (!knitTarget.hasPendingState(state)) {
                knitTarget.requestState(state)
            }
            // Throws IllegalStateException if grandma is not already in the target state.
            check(grandma().currentState() == state)
            if (knitTarget.currentState() == state) {
                startInteraction(knitInteraction)
                // Returning here skips the attempt counter, so ticks that start the interaction
                // never count as failures.
                return
            }
        }

        // Knit again; after too many attempts the scene ends.
        playAnimation("bench/knitting/default")
        // Pre-increment: with maxAttempts at 10, the ending first plays on the 11th fall-through
        // tick and plays again on each later one.
        if (++attempts > maxAttempts) playEndingSequence()
    }

    override fun onStart() {
        grandma().reset()

        setMode(1)
        // The intro animations are skipped when the scene resumes in mode 1.
        if (!isResuming(1)) {
            playAnimation("bench/start")
            playAnimation("bench/knitting/start")
        }

        knitInteraction = KnitInteraction(grandma(), knitTarget)
        grandma().setInteraction(knitInteraction)
    }

    override fun isBaseAnimPlayable(baseAnim: String): Boolean {
        return false
    }
}
