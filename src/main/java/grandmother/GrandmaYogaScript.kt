package grandmother

import app.grandpa.GrandpaScene
import app.village.move.MoveScript
import grandma.Scene
import naming.NameSequence

/**
 * Grandma does her yoga on the grass by the apple tree (nav node [GrandpaScene.TREE]): she goes
 * there (with flag bit 1 she is put there), and plays the start, the poses and the end.
 */
class GrandmaYogaScript : Scene("grandma_yoga") {
    override fun doPlay() {
        val grandma = body()
        grandma.isVisible = true
        if (hasFlag(1)) {
            placeAt(GrandpaScene.TREE)
        } else {
            add(MoveScript(GrandpaScene.TREE))
        }
        playAnimation("yoga/start")
        for (pose in POSES) {
            playAnimation(pose)
        }
        playAnimation("yoga/end")
    }

    companion object {
        private val POSES = NameSequence.build("yoga/pose_", 3, 1)
    }
}
