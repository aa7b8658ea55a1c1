/*
 * Makes an animal walk across the level. It activates the animal if hidden, applies an optional
 * overlay by name, and places it at the edge it faces away from. It then hands it to a MoveScript
 * that exits on leaving. onFinish clears the overlay.
 */
package animal.script

import app.village.move.MoveScript
import base.DirectionUtils
import overlay.Overlay

class WalkThroughActivity(private val levelName: String?) : AnimalWalkScript("walk_through") {
    override fun onFinish() {
        animal.levelOverride = null
    }

    override fun runActivity() {
        if (!animal.isShown) {
            animal.activate()
        }
        if (levelName != null) {
            animal.levelOverride = Overlay.fromName(levelName)
        }
        actor.worldX = arenaActor.worldXFor(DirectionUtils.flip(currentDirection), actor.worldZ)
        // Without flag 1, the start moves 200 further out behind the edge, so the animal walks in
        // from off-level.
        if (!hasFlag(1u)) {
            actor.worldX -= DirectionUtils.sign(currentDirection) * 200f
        }
        arenaActor.offsetX = 200f
        val script = MoveScript()
        script.setExitOnLeave(true)
        addInstantActivity(script)
    }
}
