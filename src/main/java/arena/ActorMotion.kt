package arena

import geom.Vector2
import landscape.spine.SpineLandscapeActor
import math.Vec3
import kotlin.math.exp
import kotlin.math.min

/**
 * The motion body of a village actor: a velocity in world units per second (x along the ground,
 * y up, z into the scene) that moves the actor's world position when the body ticks.
 *
 * With [SpineLandscapeActor.Inertia.INERTIA] the velocity eases towards each steering target and
 * coasts under friction; with [SpineLandscapeActor.Inertia.NO_INERTIA] it takes the target at
 * once and the actor is locked to its walk animation (see [ActorAnimal.isLocked]).
 *
 * The same body is the scenes' `physics` and a move script's
 * `host().motion`. Settings made on a scene before it has an actor are kept on a detached body
 * and copied onto the actor's body when the scene starts ([copySettingsFrom]).
 */
class ActorMotion(private val actor: SpineLandscapeActor?) {
    private val velocityVector = Vec3(0f)

    /**
     * The velocity; the components may be written in place.
     */
    var velocity: Vec3
        @JvmName("velocityValue")
        get() = velocityVector
        @JvmName("velocityValueSet")
        set(value) {
            setVelocity(value)
        }

    /**
     * Factor applied to every steering target, 1 at normal speed.
     */
    var speed = 1f

    var mode = SpineLandscapeActor.Inertia.INERTIA

    /**
     * Share of the velocity lost per second while coasting under inertia.
     */
    private var friction = DEFAULT_FRICTION

    /**
     * When on, steering eases in twice as slowly, which smooths sudden changes of target.
     */
    private var smoothing = true

    fun getVelocity(): Vec3 = velocityVector

    /**
     * Copies [value] into the velocity.
     */
    fun setVelocity(value: Vec3) {
        val v = value.values()
        velocityVector.values[0] = v[0]
        velocityVector.values[1] = v[1]
        velocityVector.values[2] = v[2]
    }

    fun setInertia(value: SpineLandscapeActor.Inertia) {
        mode = value
    }

    fun setFriction(value: Float) {
        friction = value.coerceAtLeast(0f)
    }

    fun setSmoothing(value: Boolean) {
        smoothing = value
    }

    /**
     * Walks locked to the animation: the actor moves along x by two steps of [step] (signed by
     * its facing) per cycle of its main track, and the x velocity records that pace.
     */
    fun advance(dt: Float, step: Float) {
        val body = actor ?: return
        val entry = body.trackEntries[0]
        val cycle = entry?.trackDuration?.takeIf { it > 0f } ?: 1f
        val vx = step * 2f / cycle * speed
        velocityVector.values[0] = vx
        velocityVector.values[2] = 0f
        body.worldX += vx * dt
    }

    /**
     * Turns the ground velocity (x, z) towards [target] times [speed]: at once without inertia,
     * otherwise easing in at a rate set by the friction (halved when smoothing).
     */
    fun steer(target: Vector2, speed: Float, dt: Float) {
        val tx = target.x * speed
        val tz = target.y * speed
        val v = velocityVector.values
        if (mode == SpineLandscapeActor.Inertia.NO_INERTIA) {
            v[0] = tx
            v[2] = tz
            return
        }
        val rate = STEER_RATE * (if (smoothing) 0.5f else 1f) * (1f + friction)
        val k = min(1f, 1f - exp(-rate * dt))
        v[0] += (tx - v[0]) * k
        v[2] += (tz - v[2]) * k
    }

    /**
     * Steers towards [target] and moves the actor for [dt] seconds.
     */
    fun moveTo(target: Vector2, speed: Float, dt: Float) {
        steer(target, speed, dt)
        tick(dt)
    }

    /**
     * Moves the actor by the velocity for [dt] seconds. Under inertia the velocity then decays by
     * the friction, so a body that is no longer steered comes to rest.
     */
    fun tick(dt: Float) {
        val v = velocityVector.values
        val body = actor
        if (body != null) {
            body.worldX += v[0] * dt
            body.worldY += v[1] * dt
            body.worldZ += v[2] * dt
        }
        if (mode == SpineLandscapeActor.Inertia.INERTIA) {
            val keep = exp(-friction * dt)
            v[0] *= keep
            v[1] *= keep
            v[2] *= keep
        }
    }

    /**
     * Stops the body.
     */
    fun stop() {
        velocityVector.values.fill(0f)
    }

    /**
     * Takes over the mode, speed, friction and smoothing of [other].
     */
    fun copySettingsFrom(other: ActorMotion) {
        mode = other.mode
        speed = other.speed
        friction = other.friction
        smoothing = other.smoothing
    }

    companion object {
        private const val DEFAULT_FRICTION = 2f
        private const val STEER_RATE = 6f
    }
}
