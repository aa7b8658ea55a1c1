package animal

import animal.script.GoTargetActivity
import arena.LevelSpan
import scene.SceneActions

/**
 * Plays an animal's part in an interaction: the animal goes to the part's place (with flag bit 1
 * it is put there), runs the part's action there and then leaves the place by one of its ways.
 */
class AnimalPartScript(private val part: LevelSpan) : SceneActions("animal_part") {
    override fun runActivity() {
        val go = GoTargetActivity(part)
        go.setFlags(flags)
        add(go)
    }
}
