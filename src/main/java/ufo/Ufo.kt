package ufo

import arena.ActorAnimal
import random.Randoms
import scene.SceneActions
import script.Actor as Script
import ufos.AlienScript
import ufos.UfoFlightScript
import village.LoadStep
import village.TravelStep
import village.VillageArena

/**
 * The flying saucer. It comes by now and then, mostly at night, and the abduction scenes of
 * grandpa and the cow claim it for their part.
 */
class Ufo(arena: VillageArena) : ActorAnimal(arena) {
    init {
        name = "ufo"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("ufo.skel")
        setScale(0.78124994f)
        // It only shows while it comes by.
        isVisible = false
    }

    /**
     * How likely the UFO is to show up: 1 at night, [DAY_CHANCE] while the sun is up.
     */
    fun chance(): Float {
        return if (getArena().helper.isDay()) DAY_CHANCE else 1f
    }

    /** True while the UFO is over the village. */
    fun isPlaced(): Boolean {
        return isVisible
    }

    /** True while the UFO is over the village or claimed by a scene. */
    fun isBusy(): Boolean {
        return isPlaced() || hasActivity()
    }

    @JvmName("setGoingActivityFn")
    fun setGoingActivity(value: String) {
        goingActivity = value
    }

    fun clearGoingActivity() {
        goingActivity = null
    }

    /**
     * Sends the UFO away: it rises and flies off past the nearer screen edge, and is hidden.
     */
    fun dismiss() {
        if (!isVisible) {
            script?.cancel()
            if (lifeOn) runScript(Rounds())
            return
        }
        runScript(Departure())
    }

    override fun reset() {
        super.reset()
        isVisible = false
    }

    private var lifeOn = false

    /**
     * From now on the UFO comes by every so often, after [chance]: mostly a fly-by, sometimes
     * with an alien beamed down for a look around.
     */
    fun startRandomActivity() {
        reset()
        lifeOn = true
        runScript(Rounds())
    }

    /**
     * A scene that claimed the UFO hands it back to its rounds when it ends.
     */
    override fun runScript(script: Script, onFinish: ((Script) -> Unit)?) {
        super.runScript(script) { ended ->
            onFinish?.invoke(ended)
            if (lifeOn && !ended.isCancelled && this.script == null && ended !is Rounds) runScript(Rounds())
        }
    }

    private inner class Rounds : SceneActions("ufo_rounds") {
        override fun runActivity() {
            queueRound()
        }

        override fun onActivityStep() {
            queueRound()
        }

        private fun queueRound() {
            waitFor(Randoms.between(MIN_WAIT_MS, MAX_WAIT_MS))
            addCallback {
                if (Randoms.range(0f, 1f) < chance()) {
                    add(LoadStep(this@Ufo))
                    add(if (Randoms.range(0f, 1f) < ALIEN_SHARE) AlienScript() else UfoFlightScript())
                }
            }
        }
    }

    private inner class Departure : SceneActions("ufo_departure") {
        override fun runActivity() {
            val side = if (worldX < 0f) 1 else 2
            setAnimation(0, "fly", true)
            add(TravelStep(getArena().helper.offscreenX(side, worldZ, UfoFlightScript.EDGE_MARGIN), worldY + 300f, worldZ, UfoFlightScript.FAST_SPEED))
        }

        override fun onFinish() {
            isVisible = false
        }
    }

    companion object {
        private const val DAY_CHANCE = 0.2f
        private const val ALIEN_SHARE = 0.3f
        private const val MIN_WAIT_MS = 60000L
        private const val MAX_WAIT_MS = 240000L
    }
}
