package interaction

import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.grandpa.NavPlaces
import app.renlatec.DuoScene
import app.renlatec.GrandmaJoinTask
import app.renlatec.GrandpaJoinTask
import geom.Vector2
import grandma.Grandma
import random.RandomSource
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * Grandpa and grandma on the swings of the apple tree (nav node [GrandpaScene.TREE]): grandpa on
 * the left swing, grandma on the right. Each takes a seat and the one who finds the other there
 * starts the scene; the swings hang from the tree while it lasts. They take turns swinging
 * (grandma first) for a few rounds, then get off.
 */
class SwingInteraction(private val grandpa: Grandpa, private val grandma: Grandma) : DuoScene(grandpa, grandma) {
    private val rounds = RandomSource.nextIntInRange(MIN_ROUNDS, MAX_ROUNDS)

    fun getName(): String = NAME

    override fun onEnter() {
        village.tree.setSwingEnabled(true)
    }

    override fun playTurn(s: SceneActions) {
        if (getCounter() % 2 == 0) return
        setCounter(getCounter() + 1)
        swing(s)
    }

    override fun playStep(s: SceneActions) {
        if (getCounter() % 2 != 0) return
        setCounter(getCounter() + 1)
        swing(s)
    }

    private fun swing(s: SceneActions) {
        when {
            getRound() == 0 -> s.playAnim("swing/start")
            getRound() < rounds -> s.playAnim("swing/default")
            else -> {
                s.playAnim("swing/end")
                s.finish()
            }
        }
    }

    override fun onLeave() {
        village.tree.setSwingEnabled(false)
    }

    private fun seat(side: Float): Vector2 {
        val tree = NavPlaces(village).getPoint(GrandpaScene.TREE).toVec()
        return Vector2(tree.x + side * SEAT_GAP, tree.y)
    }

    /**
     * Grandpa's seat: the left swing.
     */
    inner class GrandpaPart : ArenaActivity() {
        init {
            setStartPoint(seat(-1f))
            setFacing(2)
            setExclusive(true)
        }

        override fun createAction(): Actor = GrandpaJoinTask(this@SwingInteraction, grandma, NAME)
    }

    /**
     * Grandma's seat: the right swing.
     */
    inner class GrandmaPart : ArenaActivity() {
        init {
            setStartPoint(seat(1f))
            setFacing(1)
            setExclusive(true)
        }

        override fun createAction(): Actor = GrandmaJoinTask(this@SwingInteraction, grandpa, NAME)
    }

    companion object {
        const val NAME = "swings"

        /** How far each swing hangs from the middle of the tree. */
        private const val SEAT_GAP = 45f

        private const val MIN_ROUNDS = 4
        private const val MAX_ROUNDS = 8
    }
}
