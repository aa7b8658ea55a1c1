package family

import action.PlayAnimation
import app.grandpa.GrandpaScene
import app.grandpa.NavPlaces
import app.renlatec.PaintMonaLisa
import app.village.move.MoveScript
import geom.Vector2
import grandma.BenchGrandma
import naming.NameSequence
import random.RandomSource
import scene.TwoActorActivity

/**
 * Grandpa the painter. He goes to his easel in front of the bench (with flag bit 1 he is put
 * there) and faces the bench. In [variant] 1 he paints grandma sitting on the bench, the Mona
 * Lisa ([PaintMonaLisa]): he waits for her to sit down, at most [WAIT_SECONDS], and paints alone
 * if she does not come. In variant 0 he paints alone: the strokes and the finish, then he ends.
 */
open class Painter(private val variant: Int = 0) : GrandpaScene("painter") {
    private var atEasel = false
    private var painted = false

    /**
     * Plays painting clip [name] once.
     */
    inner class Anim(name: String) : PlayAnimation(name)

    override fun doPlay() {
        val grandpa = body()
        val easel = easelPoint()
        if (hasFlag(1)) {
            setupScene()
            grandpa.setWorldPositionXZ(easel)
        } else {
            prepareWalk()
            add(MoveScript(easel))
        }
        addCallback {
            grandpa.direction = EASEL_FACING
            atEasel = true
        }
    }

    override fun onEnter() {
        if (!atEasel) return
        if (painted) {
            finishScene()
            return
        }
        if (variant == 1) {
            val model = sittingGrandma()
            if (model != null) {
                painted = true
                PaintMonaLisa(this, model, TwoActorActivity.StartMode.BOTH)
                return
            }
            if (elapsedTime < WAIT_SECONDS) {
                waitFor(WAIT_STEP_MS)
                return
            }
        }
        painted = true
        paintAlone()
    }

    /**
     * Grandma, when she sits on the bench waiting to be painted.
     */
    private fun sittingGrandma(): BenchGrandma? {
        val grandma = arena().grandma
        var step = grandma.script
        while (step != null) {
            if (step is BenchGrandma) return if (step.isSeated && !step.isInScene()) step else null
            step = (step as? scene.SceneActions)?.runningStep()
        }
        return null
    }

    private fun paintAlone() {
        add(Anim("artist/monalisa/start"))
        for (stroke in strokeAnimations()) {
            if (RandomSource.nextInt(3) == 0) add(Anim(extraAnimations()[RandomSource.nextInt(EXTRA_COUNT)]))
            add(Anim(stroke))
        }
        add(Anim("artist/monalisa/finish"))
        add(MoveScript(LEAVE_NODE))
        finishScene()
    }

    /**
     * The easel: [EASEL_GAP] to the right of the bench, a little nearer the viewer.
     */
    private fun easelPoint(): Vector2 {
        val bench = NavPlaces(arena()).getPoint(BenchGrandma.BENCH_NODE).toVec()
        return Vector2(bench.x + EASEL_GAP, bench.y - EASEL_NEARER)
    }

    companion object {
        private const val STROKE_COUNT = 6
        private const val EXTRA_COUNT = 7
        private const val EASEL_GAP = 260f
        private const val EASEL_NEARER = 40f

        /** The easel faces the bench, to its left. */
        private const val EASEL_FACING = 1
        private const val LEAVE_NODE = 9
        private const val WAIT_SECONDS = 30f
        private const val WAIT_STEP_MS = 500L

        private val STROKES = NameSequence.build("artist/monalisa/stroke_", STROKE_COUNT, 1)
        private val EXTRAS = NameSequence.build("artist/monalisa/extra_", EXTRA_COUNT, 1)

        /**
         * The clips of the six brush strokes, in painting order.
         */
        fun strokeAnimations(): Array<String> = STROKES

        /**
         * The seven extra clips: a look at the model, stepping back, and so on; the one with a
         * stroke's index may come before that stroke, the last one ends the painting.
         */
        fun extraAnimations(): Array<String> = EXTRAS
    }
}
