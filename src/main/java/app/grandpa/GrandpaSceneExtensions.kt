package app.grandpa

import app.core.SpineController
import arena.ActorAnimal
import arena.ActorMotion
import landscape.spine.SpineLandscapeActor
import math.Vec3
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import rs.lib.mp.gl.actor.Actor as DisplayActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.random.Random

// The getter forms of GrandpaScene's properties and the names some scenes keep private. They are
// extensions so that they neither clash with the properties on the JVM nor with a scene's own
// private member of the same name (a member always wins over an extension).

fun GrandpaScene.getActor(): Grandpa = grandpa

fun GrandpaScene.getGrandpa(): Grandpa = grandpa

fun GrandpaScene.getPhysics(): ActorMotion = physics

fun GrandpaScene.getMotion(): ActorMotion = physics

fun GrandpaScene.getSeason(): String = season()

@JvmName("getRandomFn")
fun GrandpaScene.getRandom(): Random = dice()

fun GrandpaScene.getSpineObject(): SpineController = spineObject

fun GrandpaScene.getBody(): ActorAnimal = body()

/**
 * Grandpa's skeleton, as drawn.
 */
fun GrandpaScene.getView(): SpineObject = body().spine

/**
 * The random source the scene draws from.
 */
val GrandpaScene.random: Random
    get() = dice()

/**
 * The village the scene plays in (an extension: some scenes keep a private `scene`).
 */
val GrandpaScene.scene: World
    get() = village

/**
 * Grandpa's skeleton.
 */
val GrandpaScene.spine: SpineObject
    get() = body().spine

/**
 * The skeleton of a landscape actor.
 */
fun SpineLandscapeActor.getSpineObject(): SpineObject = spine

/**
 * Plays [name] on [track] of this skeleton.
 */
fun SpineObject.setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
    return state.setAnimation(track, name, loop)
}

/**
 * The world position (x, y, z) of a display actor; setting it copies the values.
 */
var DisplayActor.worldPosition: Vec3
    get() = Vec3(worldX, worldY, worldZ)
    set(value) {
        val v = value.values()
        worldX = v[0]
        worldY = v[1]
        worldZ = v[2]
    }

/**
 * Places a display actor at screen x [value] (at its depth), when it is a landscape actor.
 */
fun DisplayActor.setScreenX(value: Float) {
    (this as LandscapeActor).setScreenX(value)
}
