package interactions

import arena.ActorAnimal
import cow.Cow
import geom.Vector2
import interaction.Interaction
import levels.VillageLevels.LevelType
import motion.ClipMotion
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * Grandma milks the cow in the backyard. [start] asks the cow for [ACTIVITY]; its script accepts
 * it and walks the cow to the milking place ([CowTarget]: x 0, facing right), where it stands
 * still while grandma, sitting at [milkingPoint], milks it: from when the cow is ready until
 * [MILKING_MS] have passed or one side ends it ([finish]).
 */
class InteractionGrandmaCowMilk(val grandma: ActorAnimal, val cow: Cow) : Interaction {
    private var ready = false
    private var finished = false

    /**
     * Asks the cow for the milking; false when its script refuses.
     */
    fun start(): Boolean {
        cow.partner = grandma
        val accepted = cow.tryStartActivity(ACTIVITY)
        if (!accepted) cow.partner = null
        return accepted
    }

    /**
     * True while the cow stands at the milking place.
     */
    fun isCowReady(): Boolean = ready && !finished

    val isFinished: Boolean
        get() = finished

    /**
     * Where grandma sits to milk: on the cow's left, at the backyard's depth.
     */
    fun milkingPoint(): Vector2 {
        val z = cow.root.get(LevelType.BACKYARD).depthZ()
        return Vector2(MILK_X - GRANDMA_GAP, z)
    }

    /**
     * Ends the milking; both go back to what they did.
     */
    fun finish() {
        finished = true
    }

    /**
     * The cow's place for the milking.
     */
    inner class CowTarget : ArenaActivity(MILK_X, LevelType.BACKYARD) {
        init {
            setFacing(2)
            setLocked(true)
            setInterruptible(false)
        }

        override fun createAction(): Actor = CowMilking()
    }

    /**
     * The cow stands and chews while it is milked.
     */
    private inner class CowMilking : SceneActions("cow_milking") {
        override fun runActivity() {
            if (cow.goingActivity == ACTIVITY) cow.enterGoingActivity()
            ready = true
            add(ClipMotion("idle/default").toStep())
        }

        override fun onTick() {
            if (!finished && elapsedTime * 1000f < MILKING_MS && cow.isActivityActive(ACTIVITY)) {
                add(ClipMotion("idle/chew").toStep())
                return
            }
            finished = true
            cow.partner = null
            cow.resetActivity()
        }
    }

    companion object {
        const val ACTIVITY = "activity_milking"
        private const val MILK_X = 0f
        private const val GRANDMA_GAP = 110f
        private const val MILKING_MS = 20000f
    }
}
