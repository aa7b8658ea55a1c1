package catwander

import animal.script.AnimalWalkScript
import animal.script.GoTargetActivity
import app.grandpa.GrandpaScene
import app.renlatec.FishingBust
import arena.ActorAnimal
import base.DirectionUtils
import grandfather.FishingScript
import levels.VillageLevels.LevelType
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * The cat goes fishing: it creeps up behind grandpa while he dozes over his rod
 * ([FishingScript.SLEEP_ACTIVITY]), to take a fish, and is caught ([FishingBust], the cat's
 * side). If grandpa is not asleep at his rod when the cat gets there, it goes its way.
 */
class FishingCat : AnimalWalkScript("fishing_cat") {
    private val cat: ActorAnimal
        get() = actor as ActorAnimal

    override fun runActivity() {
        val grandpa = cat.getArena().grandpa
        add(GoTargetActivity(BehindGrandpa(grandpa, grandpa.worldZ)))
        addCallback { bust() }
    }

    /**
     * Starts the scene of the cat being caught with grandpa's fishing scene, when he is fishing.
     */
    private fun bust() {
        val grandpa = cat.getArena().grandpa
        if (!grandpa.isActivityActive(FishingScript.SLEEP_ACTIVITY)) return
        var step: Actor? = grandpa.script
        var fishing: GrandpaScene? = null
        while (step != null) {
            if (step is GrandpaScene && step.isRunning) fishing = step
            step = (step as? SceneActions)?.runningStep()
        }
        if (fishing != null) FishingBust(this, fishing)
    }

    /**
     * The spot [GAP] behind grandpa, facing his back.
     */
    private class BehindGrandpa(grandpa: ActorAnimal, z: Float) :
        ArenaActivity(grandpa.worldX - DirectionUtils.sign(grandpa.direction) * GAP, LevelType.NONE) {
        init {
            setLevelZ(z)
            setFacing(grandpa.direction)
        }

        override fun createAction(): Actor = action.Wait(0)
    }

    companion object {
        private const val GAP = 120f

        /**
         * Sends [cat], when it is free, to grandpa who has just dozed off at his rod; a cat not
         * out yet comes in on its home level.
         */
        fun send(cat: CatActor) {
            if (cat.hasActivity() || cat.sceneName != null) return
            if (!cat.isShown) cat.placeInZone()
            cat.runScript(FishingCat())
        }
    }
}
