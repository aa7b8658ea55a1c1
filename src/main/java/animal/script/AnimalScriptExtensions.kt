package animal.script

import arena.ActorMotion
import math.Vec3
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.gl.actor.Actor as DisplayActor
import rs.lib.mp.pixi.Rectangle
import scene.SceneActions
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/*
 * The animal scripts' words for the actor they run on. They are extensions rather than members
 * of SceneActions because some scenes keep members of these names of their own (a transition's
 * direction, a target walk's motion), which win over extensions.
 */

/**
 * The way the actor faces (1 left, 2 right).
 */
val SceneActions.direction: Int
    get() = arenaActor.direction

/**
 * The walking speed of the animal's gait, in world units per second.
 */
val SceneActions.speed: Float
    get() = sceneActor.gaitSpeed

/**
 * The actor's motion body.
 */
val SceneActions.motion: ActorMotion
    get() = arenaActor.motion

val SceneActions.spine: SpineObject
    get() = arenaActor.spine

/**
 * Eases the velocity towards [target] at [rate] per second over [dt] seconds.
 */
fun ActorMotion.dampTo(target: Vec3, rate: Float, dt: Float) {
    val k = minOf(1f, rate * dt)
    val v = velocity.values
    for (i in 0..2) {
        v[i] += (target.values[i] - v[i]) * k
    }
}

/**
 * The actor's x on the screen (the actor is a landscape actor).
 */
var DisplayActor.screenX: Float
    get() = (this as LandscapeActor).screenX
    set(value) {
        (this as LandscapeActor).screenX = value
    }

/**
 * The actor's bounds as drawn: its bounds at the projection scale of its depth.
 */
val DisplayActor.screenBounds: Rectangle
    get() {
        val actor = this as LandscapeActor
        return actor.bounds.scaled(actor.screenScale)
    }
