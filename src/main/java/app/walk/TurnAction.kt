package app.walk

import human.Human
import script.Actor
import base.DirectionUtils
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * The actor turns round to face the other way, with its turn clip when it is a person; a
 * [setReverse] turn goes round the side of the viewer instead of the far side.
 */
class TurnAction : Actor() {
    private var reverse = false

    fun setReverse(value: Boolean) {
        reverse = value
    }

    override fun start() {
        val actor = performer
        if (actor is Human) {
            actor.turnTo(!reverse, "turn") { if (!isEnded) finish() }
            return
        }
        val landscapeActor = actor as LandscapeActor
        landscapeActor.direction = DirectionUtils.flip(landscapeActor.direction)
        finish()
    }
}
