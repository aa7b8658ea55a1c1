package villagers

import arena.ActorAnimal
import base.DirectionUtils
import geom.Vector2
import human.Human
import village.VillageArena
import kotlin.math.abs
import kotlin.math.atan2

/**
 * A villager person (grandpa, grandma): an arena actor that walks with a hand track and lets the
 * scene it runs choose its walk clips ([SceneAnimations]).
 */
open class HumanActor(arena: VillageArena) : ActorAnimal(arena), Human {
    private var handItem = "none"

    /**
     * The unit ground direction (x, z) of the move being made, set when a move is routed.
     */
    private var moveDirection = Vector2(1f, 0f)

    private var sceneAnimations: SceneAnimations? = null

    /**
     * An optional folder of clips that replaces the plain ones while set (e.g. a sports outfit's
     * walk).
     */
    private var animationSet: String? = null

    init {
        useWalkDistances()
        // A diagonal step of the 45-degree walk covers as much ground as a straight one.
        setDiagonal(getStepDistance())
    }

    /**
     * Lets the walk clips of scenes ("well/walk_full_bucket", "sled/walk", ...) carry the person
     * as far per cycle as the plain walk; the clips of the gait folder keep their own distances.
     */
    fun useWalkDistances() {
        setProgressFunction { name, _ -> sceneWalkDistance(name) }
    }

    private fun sceneWalkDistance(name: String): Float {
        if (name.startsWith(getBaseAnimation() + "/")) return Float.NaN
        val clip = name.substringAfterLast("/")
        if (!clip.contains("walk") || clip.contains("turn") || clip.contains("_to_")) return Float.NaN
        return getWalkDistance() * scaleFactor()
    }

    override fun getHandItem(): String = handItem

    fun setMoveDirection(direction: Vector2) {
        if (direction.length() > 1e-6f) {
            moveDirection = direction.normalized()
        }
    }

    /**
     * Lets [animations] choose the walk clips until it is cleared (null).
     */
    fun setSceneAnimations(animations: SceneAnimations?) {
        sceneAnimations = animations
    }

    fun getSceneAnimations(): SceneAnimations? = sceneAnimations

    fun setAnimationSet(name: String?) {
        animationSet = name
    }

    /**
     * Asks the running scene with the angle of the current move; "default" without a scene.
     */
    override fun getActivityName(): String {
        val animations = sceneAnimations ?: return "default"
        val horizon = Math.toDegrees(atan2(abs(moveDirection.y), abs(moveDirection.x)).toDouble()).toFloat()
        return animations.getAnimationName(horizon, moveDirection.y > -0.1f)
    }

    /**
     * A clip of the animation set when the skeleton has it, otherwise the plain clip.
     */
    override fun buildActivityAnimation(name: String): String {
        val plain = super.buildActivityAnimation(name)
        val set = animationSet ?: return plain
        val inSet = "$set/$plain"
        return if (spine.state.hasAnimation(inSet)) inSet else plain
    }

    override fun turnTo(upper: Boolean, animName: String, onTurned: () -> Unit) {
        val turn = buildActivityAnimation(if (upper) "turn" else "turn_from")
        val clip = if (spine.state.hasAnimation(turn)) turn else buildActivityAnimation("turn")
        if (!spine.state.hasAnimation(clip)) {
            direction = DirectionUtils.flip(direction)
            onTurned()
            return
        }
        val entry = setAnimation(0, clip, false, false)
        entry.runOnComplete {
            direction = DirectionUtils.flip(direction)
            onTurned()
        }
    }
}
