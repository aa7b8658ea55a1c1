/*
 * Stages grandpa pulling the pig on a sled in winter. init places him just past the left or right
 * view edge, queues a move to one of two road nodes and hangs the sled on a skeleton slot. The pig
 * loads asynchronously and is added to the scene and attached once ready. Every walking frame uses
 * the single sled walk animation, and the scene exits when the script ends.
 */
package app.grandpa

import color.createColorTransform as colorTransform
import geom.Vector2 as Point2
import app.scene.ExitAction
import app.village.move.SpeechAction
import rs.lib.mp.spine.SpineObject
import random.RandomSource

class PigSleddingScript : GrandpaScene("grandpa_pig_sledding") {
    private val animationNames: Array<String> = arrayOf("sled/walk")
    private val roadEnds: Array<Int> = arrayOf(24, 22)

    override fun onScriptEnd() {
        this.play(ExitAction())
    }

    override fun attachListeners() {
        super.attachListeners()
        this.pig.loadAsync {
            // The load finishes asynchronously, so the scene may already have stopped by the time
            // it does; the pig is then not added to its display.
            if (this@PigSleddingScript.scene.isStopped) {
                return@loadAsync
            }
            this@PigSleddingScript.scene.display.addChild(this@PigSleddingScript.pig)
            // The pig may arrive after init asked for it on the sled: the pending slot takes it now.
            this@PigSleddingScript.grandpa.applyAttachments()
            val spine: SpineObject = this@PigSleddingScript.pig.spine
            spine.isPlaying = true
            // The sequence is three non-looping idles, a wave, then an endless idle; only the
            // final call loops.
            for (i in 0 until 3) {
                spine.setAnimation(0, "sled/idle", false, i > 0)
            }
            spine.setAnimation(0, "sled/wave", false, true)
            spine.setAnimation(0, "sled/idle", true, true)
        }
    }

    /**
     * Horizon and flip are ignored, so every request gets sled/walk.
     */
    override fun getAnimationName(horizon: Float, flipped: Boolean): String {
        return animationNames[0]
    }

    override fun dispose() {
        this.pig.deactivate()
        this.grandpa.removeSkeletonFromSlot("pig")
    }

    override fun init() {
        this.setStartPoint(this.scene.levels.pick(this.scene.arena.frontPathNodes))
        this.setupScene()
        // startType comes from nextInt(2). Only 0 and 1 are handled, and any other value throws.
        val startType: Int = RandomSource.Default.nextInt(2)
        if (startType == 0) {
            val point = Point2(0f, 0f)
            // Each of the five passes reprojects from the world coordinates the previous pass
            // wrote. This way grandpa's terrain Z and his screen X at the left view edge are set
            // against each other repeatedly.
            for (i in 0 until 5) {
                val position = Point2(this.actor.getWorldX(), this.actor.getWorldZ())
                val projected = this.terrain().project(position)
                this.actor.setWorldZ(projected.toArray()[1])
                this.actor.setScreenX(this.stage.globalToLocal(point).toArray()[0])
            }
            // Type 0 starts 35 units lower in world X, facing direction 2, and heads for
            // roadEnds.last() (22) with a +100 offset. Type 1 mirrors this from the right edge,
            // using direction 1, roadEnds.first() (24) and -100.
            this.actor.worldX = this.actor.getWorldX() - 35.0f
            this.direction = 2
            val node = this.roadEnds.last()
            this.play(SpeechAction(node, Point2(100, 0), true))
        } else if (startType == 1) {
            val point = Point2(this.landscape().view().bounds.width(), 0f)
            var i = 0
            while (i < 5) {
                val position = Point2(this.actor.getWorldX(), this.actor.getWorldZ())
                val projected = this.terrain().project(position)
                this.actor.setWorldZ(projected.toArray()[1])
                this.actor.setScreenX(this.stage.globalToLocal(point).toArray()[0])
                i++
            }
            this.actor.worldX = this.actor.getWorldX() + 35.0f
            this.direction = 1
            val node = this.roadEnds.first()
            this.play(SpeechAction(node, Point2(-100, 0), true))
        } else {
            throw Exception("Unknown start type: $startType")
        }
        // the sled is mirrored at random
        val sz = if (RandomSource.Default.nextFloat() < 0.5f) 1.0f else -1.0f
        this.grandpa.addSkeletonSlot("sled", "sled", 1.0f, sz, 0.0f, 0.0f, 0.0f, -5.0f, 0.0f, 0.0f, false, "pig")
        this.spineObject.setSlotColorTransform("wite", colorTransform(1.0f))
        this.spineObject.setUseCulling(false)
    }

    override fun isAvailable(): Boolean {
        // The script is offered only in winter and only while the scene is not blocked.
        return !this.state.isBlocked() && this.season() == "winter"
    }
}
