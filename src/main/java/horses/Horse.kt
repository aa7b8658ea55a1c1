package horses

import animal.script.Animal
import arena.LevelRoute.LevelId
import levels.VillageLevels.LevelType
import script.Actor
import village.VillageArena

/**
 * The horse. It keeps to the road, walks and trots along it, grazes at the roadside and pulls
 * grandpa's cart ([CartScript], slot "cart").
 */
class Horse(arena: VillageArena) : Animal(arena) {
    init {
        name = "horse"
        assetName = "horse"
        atlasName = "horse"
        atlasPaths = arrayOf("horse.skel")
        setScale(0.3f)
        walkSpeed = 100f
    }

    /**
     * Stops what the horse does now (its own life too), leaving it where it is.
     */
    fun cancelScript() {
        script?.cancel()
    }

    override fun homeLevel(): LevelType = LevelType.ROAD

    override fun canLiveOn(level: LevelId): Boolean = level == LevelType.ROAD

    override fun idleClips(): List<String> = listOf("idle/graze", "idle/shake", "idle/snort")

    override fun createRandomActivity(): Actor = HorseScript().also { it.setWander(true) }
}
