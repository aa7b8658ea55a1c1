package dog

import animal.script.Animal
import animal.script.Pose
import arena.LevelRoute.LevelId
import common.Range
import dogs.DogScript
import levels.VillageLevels.LevelType
import script.Actor
import village.VillageArena

/**
 * The village dog. It lives on the path above the road, its home is in front of the house door
 * (between nav nodes 0 and 1), and it goes up the yard paths as far as the bench row. It sits,
 * lies down, scratches, sniffs and barks.
 */
class Dog(arena: VillageArena) : Animal(arena) {
    init {
        name = "dog"
        assetName = "dog"
        atlasName = "dog"
        atlasPaths = arrayOf("dog.skel")
        setScale(0.2f)
        walkSpeed = 110f
    }

    override fun homeLevel(): LevelType = LevelType.ABOVE_ROAD

    override fun canLiveOn(level: LevelId): Boolean {
        return level == LevelType.ABOVE_ROAD || level == LevelType.TREE || level == LevelType.BENCH
    }

    /**
     * In front of the house door, on the path above the road.
     */
    override fun getHomeRange(): Range = Range(0f, 150f)

    override fun poses(): List<Pose> = listOf(Pose.SIT, Pose.LIE)

    override fun idleClips(): List<String> = listOf("idle/scratch", "idle/sniff", "idle/bark")

    override fun createRandomActivity(): Actor = DogScript(this).also { it.setWander(true) }

    /**
     * Lets the dog go back to its own life (true), or keeps it where the last scene left it.
     */
    fun setAutonomous(value: Boolean) {
        if (!value || isDisposed) return
        val running = script
        if (running == null || running.isEnded) {
            startRandomActivity()
        } else {
            // Asked from the script the scene left it in, it goes back once that script is done.
            running.onDone { if (!running.isCancelled) setAutonomous(true) }
        }
    }
}
