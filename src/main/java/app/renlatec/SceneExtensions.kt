package app.renlatec

import action.AnimAction
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import arena.ActorAnimal
import character.GameContext
import landscape.spine.SpineLandscapeActor
import scene.SceneActions
import sound.SoundEffect
import sound.SoundLibrary
import village.PropFactory
import village.VillageArena
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.Season
import yo.lib.mp.gl.landscape.core.Landscape

// Extensions the two-actor scenes use on their side scripts, the village and grandpa. They are
// extensions so that a scene class with a member of the same name (GrandpaScene's direction, ...)
// keeps its own.

/**
 * The actor as it is drawn (its depth order is set through it).
 */
val SceneActions.view: LandscapeActor
    get() = actor as LandscapeActor

fun SceneActions.view(): LandscapeActor = view

/**
 * The village actor the script runs on.
 */
val SceneActions.body: ActorAnimal
    get() = actor as ActorAnimal

fun SceneActions.actor(): ActorAnimal = body

/**
 * The side the actor faces (1 left, 2 right).
 */
var SceneActions.direction: Int
    get() = body.direction
    set(value) {
        body.direction = value
    }

/**
 * The activities of the script's actor.
 */
fun SceneActions.activities(): Activities = Activities(body)

/**
 * Fades sounds in for the scene the script plays.
 */
fun SceneActions.sceneFade(): SceneFade = SceneFade()

/**
 * The sounds of the landscape the scene's actors live in.
 */
fun VillageArena.sounds(): SoundLibrary = SoundLibrary(getLandscape().renderer.ticker)

/**
 * How grandpa's scene plays its clips.
 */
fun GrandpaScene.game(): GameContext = getGameContext()

fun Season.id(): String = getId()

/**
 * Starts activities on an actor.
 */
class Activities(private val actor: ActorAnimal) {
    /**
     * The actor takes up activity [id], dropping one it has finished or is still going to.
     */
    fun start(id: String) {
        if (actor.activity == id) return
        if (actor.activity != null || actor.goingActivity != null) {
            actor.resetActivity()
        }
        actor.activity = id
    }
}

/**
 * Fades a scene's sounds in.
 */
class SceneFade {
    /**
     * Plays [sound] rising from silence to full volume over [duration] seconds.
     */
    fun play(sound: SoundEffect, duration: Float) {
        sound.fade(0f, 1f, duration)
    }
}

fun SceneActions.getActor(): ActorAnimal = body

/**
 * The script the clip step runs in.
 */
val AnimAction.scene: SceneActions
    get() {
        val actor = checkNotNull(performer) { "the clip step has not started" }
        return checkNotNull((actor.script as? SceneActions)?.findRunner(this)) { "no script runs the clip step" }
    }

fun VillageArena.getGrandpa(): Grandpa = grandpa

/**
 * Grandpa's little scenes, one of which he plays now and then instead of waiting idle.
 */
fun Grandpa.Companion.randomAnimNames(): Array<String> = GRANDPA_MINI_SCENES

private val GRANDPA_MINI_SCENES = arrayOf(
    "mini_scene/scratch_beard",
    "mini_scene/scratch_head",
    "mini_scene/look_in_the_sky",
    "mini_scene/it_seemed",
    "mini_scene/sweat"
)

/**
 * The stick grandpa throws for the dog, made for [landscape] (one stick per village, made once).
 */
fun PropFactory.Companion.createStick(landscape: Landscape): SpineLandscapeActor {
    val arena = landscape.getArena() as VillageArena
    return arena.spineLoader.getOrCreateStick {}
}
