package app.village.move

import animal.script.Animal
import arena.ActorAnimal
import base.DirectionUtils
import geom.Vector2
import landscape.spine.SpineLandscapeActor
import scene.SceneActions
import script.Actor
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Walks the actor in its current gait to a point on the ground (x, z), or to an x at its own
 * depth. It faces the target first (with the gait's turn clip when allowed), walks with the gait's
 * loop clip, and at the target comes to a stop standing, unless told to walk on. Without a
 * target the step only brings the actor to rest.
 */
class MoveToScript() : Actor() {
    private var targetX = Float.NaN
    private var targetZ = Float.NaN
    private var keepDirection = false
    private var allowTurn = true
    private var stopAtTarget = true
    private var rest = false
    private var exact = true
    private var turning = false
    private var currentSpeed = 0f

    /** Walking speed in world units per second; NaN takes the actor's gait speed. */
    var speed = Float.NaN

    /** Speeding up in world units per second squared; NaN starts at full speed. */
    var accel = Float.NaN

    /** Slowing down before the target in world units per second squared; NaN does not slow. */
    var friction = Float.NaN

    /** The top speed; NaN has none. */
    var limit = Float.NaN

    /** The frame the walk clip starts on; 0 goes on in the actor's step. */
    var frame = 0

    constructor(target: Vector2) : this() {
        targetX = target.x
        targetZ = target.y
    }

    constructor(x: Float) : this() {
        targetX = x
    }

    /** Walks facing the way the actor faces now, even away from the target. */
    fun setKeepDirection(value: Boolean) {
        keepDirection = value
    }

    /** Whether a target behind the actor is faced with a turn clip (else it flips at once). */
    fun setAllowTurn(value: Boolean) {
        allowTurn = value
    }

    /** False walks on through the target: the walk clip and the speed go on after the step. */
    fun setStopAtTarget(value: Boolean) {
        stopAtTarget = value
    }

    /** Comes to rest: the body stops and the actor stands. */
    fun setRest(value: Boolean) {
        rest = value
    }

    /** Ends exactly on the target (else within [TOLERANCE] of it). */
    fun setExact(value: Boolean) {
        exact = value
    }

    private val body: ActorAnimal
        get() = performer as ActorAnimal

    override fun start() {
        val actor = body
        if (targetX.isNaN()) {
            comeToRest()
            return
        }
        if (targetZ.isNaN()) targetZ = actor.worldZ
        if ((actor as? Animal)?.smoothWalk == true) {
            if (accel.isNaN()) accel = SMOOTH_ACCEL
            if (friction.isNaN()) friction = SMOOTH_ACCEL
        }
        actor.isStanding = false
        actor.isVisible = true
        val dx = targetX - actor.worldX
        val facing = if (abs(dx) < TOLERANCE) actor.direction else DirectionUtils.directionFromX(dx)
        if (!keepDirection && facing != actor.direction) {
            val turn = turnClip(actor, facing)
            if (allowTurn && turn != null && actor.spine.state.hasAnimation(turn)) {
                turning = true
                actor.motion.stop()
                actor.playAnimationOnTrack(0, turn, false)
                return
            }
            actor.direction = facing
        }
        startWalk()
    }

    private fun turnClip(actor: ActorAnimal, facing: Int): String? {
        val scene = actor.script as? SceneActions
        val cur = actor.trackAnimations[0]
        val next = actor.getGaitAnimationName("default") + SpineLandscapeActor.suffixOf(facing)
        return scene?.getTurnAnimation(cur, next)?.firstOrNull() ?: actor.getGaitAnimationName("turn")
    }

    private fun startWalk() {
        val actor = body
        val clip = actor.getGaitAnimationName("default")
        val entry = if (actor.trackAnimations[0] == clip && actor.trackEntries[0] != null) {
            actor.trackEntries[0]!!
        } else {
            actor.playAnimationOnTrack(0, clip, true)
        }
        val animal = actor as? Animal
        if (frame > 0) {
            entry.frame = frame
        } else if (animal != null && animal.step > 0) {
            entry.frame = animal.step * entry.frameCount / 2
        }
        currentSpeed = if (accel.isNaN()) fullSpeed() else min(currentSpeed, fullSpeed())
    }

    private fun fullSpeed(): Float {
        val actor = body
        var s = speed
        if (s.isNaN()) {
            s = (actor as? Animal)?.gaitSpeed
                ?: (actor.getWalkDistance() * (if (actor.baseAnimationName == "run") Animal.RUN_FACTOR else 1f))
        }
        if (!limit.isNaN()) s = min(s, limit)
        return s
    }

    override fun update2(dt: Float) {
        val actor = body
        if (turning) {
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) {
                turning = false
                actor.direction = DirectionUtils.opposite(actor.direction)
                startWalk()
            }
            return
        }
        val dx = targetX - actor.worldX
        val dz = targetZ - actor.worldZ
        val distance = sqrt(dx * dx + dz * dz)
        if (!accel.isNaN()) {
            currentSpeed = min(fullSpeed(), currentSpeed + accel * dt)
        }
        var v = currentSpeed
        if (!friction.isNaN() && friction > 0f && stopAtTarget) {
            v = min(v, sqrt(2f * friction * distance) + MIN_SPEED)
        }
        val stepLength = v * dt
        if (distance <= stepLength || distance < (if (exact) 0.01f else TOLERANCE)) {
            arrive()
            return
        }
        val velocity = actor.motion.velocity.values
        velocity[0] = dx / distance * v
        velocity[1] = 0f
        velocity[2] = dz / distance * v
        actor.motion.tick(dt)
    }

    private fun arrive() {
        val actor = body
        if (exact) {
            actor.worldX = targetX
            actor.worldZ = targetZ
        }
        val entry = actor.trackEntries[0]
        val animal = actor as? Animal
        if (animal != null && entry != null && entry.frameCount > 0) {
            animal.step = (entry.getCurrentFrame() * 2 / entry.frameCount) % 2
        }
        if (stopAtTarget) {
            comeToRest()
        } else {
            finish()
        }
    }

    private fun comeToRest() {
        val actor = body
        actor.motion.stop()
        if (stopAtTarget || rest) {
            val idle = (actor as? Animal)?.pose?.idleClip ?: "idle/default"
            if (rest || actor.trackAnimations[0] != idle) {
                actor.playAnimationOnTrack(0, idle, true)
            }
            actor.isStanding = true
        }
        finish()
    }

    companion object {
        private const val TOLERANCE = 5f
        private const val MIN_SPEED = 10f
        private const val SMOOTH_ACCEL = 120f
    }
}
