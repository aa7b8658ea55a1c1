package creature

import animal.script.AnimalWalkScript

/**
 * Runs one planned outing of a creature ([Step]): the plan queues its moves and clips when the
 * script starts.
 */
class CreatureStepScript(private val step: Step) : AnimalWalkScript("creature_step") {
    /**
     * A plan of moves and clips for a creature.
     */
    interface Step {
        fun build(script: CreatureStepScript)
    }

    override fun runActivity() {
        step.build(this)
    }
}
