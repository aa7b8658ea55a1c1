package pigs

import animal.script.Animal
import animal.script.WanderScript
import arena.LevelRoute.LevelId
import levels.VillageLevels.LevelType
import script.Actor
import village.VillageArena

/**
 * The pig. Grandpa's scenes take it along (it runs from him, rides his sled); left to itself it
 * roots about the backyard.
 */
class Pig(arena: VillageArena) : Animal(arena) {
    init {
        name = "pig"
        assetName = "grandpa"
        atlasName = "grandpa"
        atlasPaths = arrayOf("pig.skel")
        setScale(0.2f)
        walkSpeed = 70f
    }

    /**
     * True while a scene or its own life uses the pig.
     */
    fun isBusy(): Boolean = script != null || hasActivity()

    override fun homeLevel(): LevelType = LevelType.BACKYARD

    override fun canLiveOn(level: LevelId): Boolean = level == LevelType.BACKYARD || level == LevelType.BENCH

    override fun idleClips(): List<String> = listOf("idle/sniff", "idle/grunt")

    override fun createRandomActivity(): Actor = Life().also { it.setWander(true) }

    private class Life : WanderScript("pig")
}
