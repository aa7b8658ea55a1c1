package butterflies

import core.AppFlags
import random.Randoms
import scene.SceneActions
import village.VillageArena

/**
 * Makes the village's butterflies, moths and fireflies. Insects given to [addInsect] live in the
 * village: each flies a visit now and then, the butterflies by day and the others by night.
 */
class ButterflyController(private val arena: VillageArena) {
    private val residents = ArrayList<FlyingInsect>()

    /**
     * A new insect of [kind], hidden in the arena until a script flies it.
     */
    fun createInsect(kind: FlyingInsect.Kind): FlyingInsect {
        val insect = FlyingInsect(arena, kind)
        insect.isVisible = false
        arena.getContainer().addChild(insect)
        return insect
    }

    fun isDay(): Boolean {
        return arena.helper.isDay()
    }

    /**
     * Makes [insect] a resident: from now on it flies a visit after each rest, whenever it is its
     * time of day (day for butterflies, night for the others) and not static mode. Its skeleton
     * must be loaded.
     */
    fun addInsect(insect: FlyingInsect) {
        if (insect in residents) return
        residents.add(insect)
        insect.startScript(ResidentLife(insect))
    }

    /**
     * Rests a while, then flies a visit if it is the insect's time of day, over and over.
     */
    private inner class ResidentLife(private val insect: FlyingInsect) : SceneActions("insect_life") {
        override fun runActivity() {
            queueRound()
        }

        override fun onActivityStep() {
            if (!insect.isDisposed) {
                queueRound()
            }
        }

        private fun queueRound() {
            waitFor(Randoms.between(REST_MIN_MS, REST_MAX_MS))
            addCallback {
                val daytime = insect.kind == FlyingInsect.Kind.BUTTERFLY
                if (isDay() == daytime && arena.helper.getSeason() != "winter" && !AppFlags.getStaticMode().getValue()) {
                    add(FlightScript())
                }
            }
        }
    }

    companion object {
        private const val REST_MIN_MS = 20000L
        private const val REST_MAX_MS = 60000L
    }
}
