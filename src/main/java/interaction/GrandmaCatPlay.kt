package interaction

import animal.AnimalPartScript
import app.grandpa.NavPlaces
import app.renlatec.PetCat
import catwander.CatActor
import catwander.CatPetScene
import grandma.BenchGrandma
import grandma.Grandma
import levels.VillageLevels.LevelType
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * Grandma calls the cat to her on the bench and pets it ([PetCat]). Grandma's part is sitting on
 * the bench; the cat's part is coming to her side and waiting there ([CatPetScene]). Once both
 * are there, grandma's bench scene starts the petting ([tryStart]); a cat that does not come of
 * itself is called.
 */
class GrandmaCatPlay(private val grandma: Grandma, private val cat: CatActor) : Interaction {
    private var catCalled = false

    fun getName(): String = NAME

    /**
     * Grandma's place: on the bench. Her part takes the petting up again as her interaction when
     * it starts: a scene that held her until then clears it as it ends.
     */
    inner class GrandmaPart : ArenaActivity() {
        init {
            setPoint(BenchGrandma.BENCH_NODE)
            setFacing(BenchGrandma.BENCH_FACING)
            setExclusive(true)
        }

        override fun createAction(): Actor = BenchGrandma().also { grandma.setInteraction(this@GrandmaCatPlay) }
    }

    /**
     * The cat's place: beside grandma on the bench row, facing her.
     */
    inner class CatPart : ArenaActivity(catX(), LevelType.BENCH) {
        init {
            setFacing(1)
        }

        override fun createAction(): Actor = CatPetScene()
    }

    private fun catX(): Float {
        val bench = NavPlaces(grandma.getArena()).getPoint(BenchGrandma.BENCH_NODE).toVec()
        return bench.x + CAT_GAP
    }

    /**
     * Starts the petting between grandma's [bench] scene and the cat, once the cat waits beside
     * her; a cat that is not on its way, nor busy in another activity, is called, once and not
     * after a petting. Returns true when the petting started.
     */
    fun tryStart(bench: SceneActions): Boolean {
        val task = cat.partTask as? CatPetScene
        if (task != null && task.isRunning && !task.isInScene()) {
            PetCat(task, bench)
            catCalled = true
            return true
        }
        if (!catCalled && task == null && !isCatComing() && (!cat.hasActivity() || cat.isActivityActive(NAME))) {
            catCalled = true
            // Parked on the bench row first, as the clew command does: a cat never walks between levels.
            cat.reset()
            cat.setZone(LevelType.BENCH)
            cat.startActivity(NAME)
            cat.reveal()
            val walk = SceneActions("cat_to_bench")
            walk.add(AnimalPartScript(CatPart()))
            cat.runScript(walk)
        }
        return false
    }

    /**
     * True while the cat walks to its place (it runs the part).
     */
    private fun isCatComing(): Boolean {
        var step: Actor? = cat.script
        while (step != null) {
            if (step is AnimalPartScript && step.isRunning) return true
            step = (step as? SceneActions)?.runningStep()
        }
        return false
    }

    companion object {
        const val NAME = "cat_play_grandma"
        private const val CAT_GAP = 70f
    }
}
