package butterflies

import arena.ActorAnimal
import village.VillageArena

/**
 * A small flying visitor of the village, one of the [Kind]s. It waits hidden until a script flies
 * it in.
 */
class FlyingInsect(arena: VillageArena, val kind: Kind) : ActorAnimal(arena) {

    /**
     * What flies: its skeleton, how fast it flies (world units per second), how much it bobs, and
     * whether it glows.
     */
    enum class Kind(val skeleton: String, val speed: Float, val flutter: Float, val glows: Boolean) {
        BUTTERFLY("butterfly", 90f, 14f, false),
        MOTH("moth", 110f, 8f, false),
        FIREFLY("firefly", 40f, 5f, true)
    }

    init {
        name = kind.skeleton
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf(kind.skeleton + ".skel")
        setScale(0.5f)
    }

    /**
     * Readies the insect for a flight: hidden, with no script, on the ground plane.
     */
    fun prepare() {
        reset()
        isVisible = false
        worldY = 0f
    }
}
