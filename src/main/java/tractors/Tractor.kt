package tractors

import arena.ActorAnimal
import random.Randoms
import scene.SceneActions
import script.Actor as Script
import village.LoadStep
import village.VillageArena

/**
 * The tractor that drives along the road in front of the village now and then.
 */
class Tractor(arena: VillageArena) : ActorAnimal(arena) {
    init {
        name = "tractor"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("tractor.skel")
        setScale(0.78124994f)
        // It only shows while it comes by.
        isVisible = false
    }

    /**
     * From now on the tractor comes by every so often: after a random wait it loads if needed and
     * drives along the road, either straight through or with a stop on the way.
     */
    fun startRandomActivity() {
        reset()
        isVisible = false
        lifeOn = true
        runScript(Rounds())
    }

    private var lifeOn = false

    /**
     * A drive the tractor was sent on hands it back to its rounds when it ends.
     */
    override fun runScript(script: Script, onFinish: ((Script) -> Unit)?) {
        super.runScript(script) { ended ->
            onFinish?.invoke(ended)
            if (lifeOn && !ended.isCancelled && this.script == null) runScript(Rounds())
        }
    }

    override fun reset() {
        super.reset()
        vx = 0f
    }

    private inner class Rounds : SceneActions("tractor_rounds") {
        override fun runActivity() {
            queueRound()
        }

        override fun onActivityStep() {
            queueRound()
        }

        private fun queueRound() {
            waitFor(Randoms.between(MIN_WAIT_MS, MAX_WAIT_MS))
            add(LoadStep(this@Tractor))
            val drive = TractorScript()
            drive.setDriveThrough(Randoms.range(0f, 1f) < 0.5f)
            add(drive)
        }
    }

    companion object {
        private const val MIN_WAIT_MS = 60000L
        private const val MAX_WAIT_MS = 180000L
    }
}
