/*
 * Stages a short chase in which grandpa runs across a weighted-random village level, from one view
 * edge to the other, while the pig runs beside him and squeals. init queues the run. update
 * repositions the pig and plays its sounds each frame, and dispose deactivates the pig.
 */
package app.grandpa

import base.DirectionUtils
import levels.VillageLevels
import app.random.RandomIndex
import app.random.WeightedChooser
import app.scene.Route
import app.village.move.MoveToScript
import app.village.move.SetGaitAction
import app.scene.ExitAction
import random.Randoms

class PigPursuitScript : GrandpaScene("grandpa_pig_pursuit") {
    private var nextSoundTime = 0f
    private val random = RandomIndex(2)

    override fun attachListeners() {
        this.pig.loadAsync {
            this.pig.spine.setAnimation(0, "run", true)
        }
    }

    override fun dispose() {
        this.pig.deactivate()
    }

    override fun init() {
        // Weights 0.5, 0.2 and 0.2 favour the backyard, with the two road levels equally weighted.
        val rt: VillageLevels.LevelType = WeightedChooser(
            arrayOf(
                0.5f to VillageLevels.LevelType.BACKYARD
                , 0.2f to VillageLevels.LevelType.ABOVE_ROAD
                , 0.2f to VillageLevels.LevelType.BELOW_ROAD
            )
        ).pick()

        val w: Route = this.village.levels.routeOf(rt);

        this.setupScene()
        this.play(SetGaitAction("run"))
        this.grandpa.runDistance = 10.0f
        this.actor.setDirection(DirectionUtils.random())
        this.actor.worldZ = w.z
        // Grandpa enters at the view edge behind him and is sent to the edge he faces.
        this.actor.worldX = this.grandpa.edgeX()
        val xMax = this.grandpa.edgeX(this.actor.getDirection())
        this.play(MoveToScript(xMax))
        // Out of view at the far edge, grandpa has left the chase.
        this.play(ExitAction())
    }

    override fun update(dt: Long) {
        // nextSoundTime starts at 0, so the first update past time 0 plays a sound. Later sounds
        // are spaced by Randoms.range(1f, 4f) of elapsed time.
        if (this.elapsedTime > this.nextSoundTime) {
            val i = this.random.next(5) + 1
            this.soundPlayer.play("pig" + i + ".ogg")
            this.nextSoundTime = this.elapsedTime + Randoms.range(1f, 4f)
        }
        // The pig copies grandpa's facing and position every frame before the offset is added, so
        // it never drifts from him.
        this.pig.isVisible = true
        this.pig.setDirection(this.actor.getDirection())
        this.pig.worldPosition = this.actor.worldPosition
        // the pig runs 200 ahead of grandpa, on the side he faces
        if (this.direction == 2) {
            this.pig.worldX += 200.0f
        } else {
            this.pig.worldX -= 200.0f
        }
    }
}
