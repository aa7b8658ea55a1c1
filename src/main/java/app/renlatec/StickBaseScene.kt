package app.renlatec

import animal.script.GoTargetActivity
import app.grandpa.Grandpa
import app.village.move.StickVisibilityAction
import arena.ActorAnimal
import base.DirectionUtils
import dog.Dog
import dog.ScriptDog
import geom.Vector2
import levels.VillageLevels.LevelType
import random.RandomSource
import random.Randoms
import scene.SceneActions
import script.Actor
import village.ArenaActivity
import village.ArenaExitActor

/**
 * Grandpa plays with the dog and a stick: grandpa (side A, [playTurn]: his clips are in the dog's
 * folder) stands at [offsetX] facing the dog, which waits [stickOffset] ahead of him facing back
 * (side B, [playStep]). Each round is chosen by [nextPhase]; after a few rounds
 * ([isActivityDone]) both go back to what they did ([runBaseActivity]), unless the dog runs off
 * with the stick first ([startSticking]). The game is the activity [activityName] of both.
 */
open class StickBaseScene(private val activityName: String, grandpa: Grandpa, dog: Dog) :
    DuoScene(grandpa, dog) {
    private val grandpaActor = grandpa
    private val dogActor = dog
    private var rounds = MIN_ROUNDS
    private var runDirection = 0

    /**
     * The side grandpa faces, towards the dog (and throws the stick to).
     */
    var stickDirection = 2
        private set

    /**
     * How far ahead of grandpa the dog waits.
     */
    var stickOffset = 0f

    /**
     * Grandpa's x.
     */
    var offsetX = 0f
        private set

    /**
     * The depth both play at.
     */
    var baseZ = 0f
        private set

    /**
     * While set, the dog stays by grandpa when the game is over, until his side of it is over.
     */
    var isBlocked = false

    /**
     * The reach towards the dog: [stickOffset] signed by [stickDirection].
     */
    val stepLength: Float
        get() = DirectionUtils.sign(stickDirection) * stickOffset

    /**
     * Grandpa, who holds the stick (the stick prop is made in his landscape).
     */
    val grandpa: ActorAnimal
        get() = grandpaActor

    /**
     * The dog, which bites the other end of the stick.
     */
    val dog: ActorAnimal
        get() = dogActor

    fun getDirection(): Int = stickDirection

    fun getWorldX(): Float = offsetX

    /**
     * Chooses where the game is played (on the path above the road, with room for the dog ahead
     * of grandpa), which way grandpa faces and how many rounds it lasts.
     */
    fun prepare() {
        stickDirection = DirectionUtils.random()
        val level = village.root.get(LevelType.ABOVE_ROAD)
        val range = level.xRange()
        val room = stickOffset + DOG_ROOM
        offsetX = Randoms.range(range.start + room, range.end - room)
        baseZ = level.depthZ()
        rounds = RandomSource.nextIntInRange(MIN_ROUNDS, MAX_ROUNDS)
    }

    /**
     * Grandpa takes the stick in his hand.
     */
    fun start() {
        grandpaActor.spine.setAttachment(StickVisibilityAction.SLOT, StickVisibilityAction.SLOT)
    }

    /**
     * Grandpa's opening: he faces the dog with the stick shown.
     */
    fun startFirst(s: SceneActions) {
        s.add(StickVisibilityAction(true))
        s.playAnim("dog/stick_play/idle")
    }

    /**
     * The dog's opening: it gets ready to run.
     */
    fun startSecond(s: SceneActions) {
        s.playAnim("grandpa/stick_play/default_to_waiting")
    }

    /**
     * True when the game is over: the rounds are played, or grandpa has left the activity.
     */
    fun isActivityDone(): Boolean = getRound() >= rounds || !grandpaActor.isInScene(activityName)

    /**
     * The dog will run off with the stick towards [direction] when the game is over.
     */
    fun startSticking(direction: Int) {
        runDirection = direction
    }

    /**
     * Grandpa lets the dog keep the stick and laughs.
     */
    fun enterStickActivity(s: SceneActions) {
        s.add(StickVisibilityAction(false))
        s.playAnim("dog/stick_play/laugh")
    }

    /**
     * The dog runs off with the stick, out of view.
     */
    fun enterSticking(s: SceneActions) {
        s.addCallback {
            dogActor.direction = if (runDirection != 0) runDirection else stickDirection
            dogActor.spine.setAttachment(MOUTH, StickVisibilityAction.SLOT)
        }
        val exit = GoTargetActivity(ArenaExitActor(dogActor) { it.leave() })
        exit.motion = "run"
        s.addSubScript(exit)
    }

    /**
     * The side leaves the game: its script ends (who started the game ends the activity). The dog
     * goes back to its own ways, unless [isBlocked] keeps it by grandpa.
     */
    fun runBaseActivity(s: SceneActions) {
        if (s.actor === dogActor) {
            s.addCallback {
                if (isBlocked) {
                    a.onDone { dogActor.setAutonomous(true) }
                } else {
                    dogActor.setAutonomous(true)
                }
            }
        }
        s.finish()
    }

    override fun createPartnerTask(sideA: Boolean): SceneActions? {
        if (sideA || dogActor.isInScene(activityName)) return null
        Activities(dogActor).start(activityName)
        return ScriptDog(activityName)
    }

    /**
     * Grandpa's place: at [offsetX], facing the dog.
     */
    inner class GrandpaPart : ArenaActivity() {
        init {
            setStartPoint(Vector2(this@StickBaseScene.offsetX, baseZ))
            setFacing(stickDirection)
            setExclusive(true)
        }

        override fun createAction(): Actor = GrandpaJoinTask(this@StickBaseScene, dogActor, activityName)
    }

    /**
     * The dog's place: [stickOffset] ahead of grandpa, facing him.
     */
    inner class DogPart : ArenaActivity() {
        init {
            setStartPoint(Vector2(this@StickBaseScene.offsetX + stepLength, baseZ))
            setFacing(DirectionUtils.flip(stickDirection))
        }

        override fun createAction(): Actor = FaceAction(DirectionUtils.flip(stickDirection))
    }

    /**
     * Turns the actor to [direction] at once.
     */
    private class FaceAction(private val direction: Int) : Actor() {
        override fun start() {
            (performer as ActorAnimal).direction = direction
            finish()
        }
    }

    companion object {
        private const val MIN_ROUNDS = 3
        private const val MAX_ROUNDS = 6

        /** Room kept beyond the dog for its runs. */
        private const val DOG_ROOM = 300f

        private const val MOUTH = "mouth"
    }
}
