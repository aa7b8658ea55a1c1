package village

import arena.ActorAnimal
import rs.lib.mp.pixi.Circle
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * A debug marker on the ground showing where [owner] is heading (drawn in verbose runs).
 */
class Sprite(owner: ActorAnimal) : LandscapeActor(owner.landscapeView, Circle()) {
    init {
        name = "target_" + owner.name
        (content as Circle).apply {
            setColor(0xFF4040)
            setAlpha(0.6f)
            setRadius(10f)
        }
    }
}
