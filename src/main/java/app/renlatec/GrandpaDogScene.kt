package app.renlatec

import action.Pause
import app.grandpa.Grandpa
import app.village.move.MoveScript
import arena.ActorAnimal
import arena.LevelSpan
import base.DirectionUtils
import dog.Dog
import dog.ScriptDog
import geom.Vector2
import levels.VillageLevels.LevelType
import random.Randoms
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * Grandpa feeds the dog. Grandpa (side A) stands [START_GAP] back from the meeting point, facing
 * it; the dog (side B) waits beyond it, facing him. In the scene both go to the meeting point:
 * grandpa onto it, the dog to [setDogOffset] short of it, where grandpa hands the food over and
 * the dog eats. The scene is the activity [activityName] of both.
 */
open class GrandpaDogScene(private val activityName: String, grandpa: Grandpa, dog: Dog) :
    DuoScene(grandpa, dog) {
    private val grandpaActor = grandpa
    private val dogActor = dog
    private var dogOffset = 0f
    private var facing = 2
    private val zone = LevelType.ABOVE_ROAD
    private var chosenPoint: Vector2? = null

    fun dog(): Dog = dogActor

    /**
     * How far short of the meeting point the dog stops.
     */
    fun setDogOffset(value: Float) {
        dogOffset = value
    }

    /**
     * Where grandpa hands the food over: the point chosen by [prepare], or else the point
     * [START_GAP] ahead of grandpa.
     */
    fun meetingPoint(): Vector2 {
        return chosenPoint ?: Vector2(
            grandpaActor.worldX + DirectionUtils.sign(facing) * START_GAP,
            grandpaActor.worldZ
        )
    }

    fun setMeetingPoint(point: Vector2) {
        chosenPoint = point
    }

    /**
     * The side grandpa faces: towards the dog.
     */
    fun getDirection(): Int = facing

    /**
     * The zone the scene is played in.
     */
    fun getZone(): LevelType = zone

    /**
     * Chooses where the scene is played: a meeting point on the path above the road, with room
     * on both sides, and the side grandpa faces.
     */
    fun prepare() {
        facing = DirectionUtils.random()
        val level = village.root.get(zone)
        val range = level.xRange()
        val room = START_GAP + DOG_GAP
        val x = Randoms.range(range.start + room, range.end - room)
        chosenPoint = Vector2(x, level.depthZ())
    }

    /**
     * Where the dog stops: [dogOffset] short of the meeting point, on its side.
     */
    private fun dogPoint(): Vector2 {
        val p = meetingPoint()
        return Vector2(p.x + DirectionUtils.sign(facing) * dogOffset, p.y)
    }

    /**
     * Queues grandpa's walk onto the meeting point (keeping his facing unless flips are allowed)
     * and, once the dog is there too ([Pause]), the hand-over of the food.
     */
    fun addGrandpaApproach(s: SceneActions) {
        s.add(FacingMove(meetingPoint(), facing))
        s.add(Pause())
        s.playAnim("dog/feed")
    }

    /**
     * Queues the dog taking the food, once grandpa is there too ([Pause]), and eating it.
     */
    fun addDogApproach(s: SceneActions) {
        s.add(TurnTo(DirectionUtils.flip(facing)))
        s.add(Pause())
        s.playAnim("grandpa/feed")
        s.addCallback { dogActor.spine.setAttachment(MOUTH, foodName()) }
        s.playAnim("eat/default")
    }

    /**
     * What grandpa feeds the dog (the dog's mouth attachment while it eats).
     */
    protected open fun foodName(): String = "sausage"

    override fun began() {
        playing.add(this)
    }

    override fun ended() {
        playing.remove(this)
    }

    override fun createPartnerTask(sideA: Boolean): SceneActions? {
        if (sideA || dogActor.isInScene(activityName)) return null
        Activities(dogActor).start(activityName)
        return ScriptDog(activityName)
    }

    /**
     * Grandpa's place before the scene: [START_GAP] back from the meeting point, facing it.
     */
    inner class GrandpaPart : ArenaActivity() {
        init {
            val p = meetingPoint()
            setStartPoint(Vector2(p.x - DirectionUtils.sign(facing) * START_GAP, p.y))
            setFacing(facing)
            setExclusive(true)
        }

        override fun createAction(): Actor = GrandpaJoinTask(this@GrandpaDogScene, dogActor, activityName)
    }

    /**
     * The dog's place before the scene: beyond the meeting point, facing grandpa. On arrival it
     * stands still.
     */
    inner class DogPart : ArenaActivity() {
        init {
            val p = meetingPoint()
            setStartPoint(Vector2(p.x + DirectionUtils.sign(facing) * (dogOffset + DOG_GAP), p.y))
            setFacing(DirectionUtils.flip(facing))
        }

        override fun createAction(): Actor = TurnTo(DirectionUtils.flip(facing))
    }

    /**
     * Where the dog goes in the scene: [setDogOffset] short of the meeting point of the dog scene
     * being played, facing grandpa.
     */
    class DogTarget : LevelSpan() {
        init {
            val scene = checkNotNull(playing.lastOrNull()) { "no dog scene is being played" }
            setStartPoint(scene.dogPoint())
            setFacing(DirectionUtils.flip(scene.facing))
        }
    }

    /**
     * Walks the actor to [point]; it keeps facing [facing] unless moves may turn it.
     */
    private class FacingMove(private val point: Vector2, private val facing: Int) : SceneActions("facing_move") {
        override fun runActivity() {
            val actor = actor as ActorAnimal
            add(MoveScript(point))
            if (!actor.isFlipAllowed) {
                addCallback { actor.direction = facing }
            }
        }
    }

    /**
     * Turns the actor to [direction] at once.
     */
    private class TurnTo(private val direction: Int) : Actor() {
        override fun start() {
            (performer as ActorAnimal).direction = direction
            finish()
        }
    }

    companion object {
        /** How far back from the meeting point grandpa starts. */
        const val START_GAP = 200f

        /** How far beyond its stop the dog waits. */
        const val DOG_GAP = 300f

        private const val MOUTH = "mouth"

        private val playing = ArrayList<GrandpaDogScene>()
    }
}
