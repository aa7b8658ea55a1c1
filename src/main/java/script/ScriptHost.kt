package script

import app.core.EventBus
import app.grandpa.NavPlaces
import arena.ActorAnimal
import arena.ActorMotion
import config.Flags
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.AnimationRequest
import villagers.HumanActor

/**
 * What a running script sees of its actor: the body and its motion, the tracks it plays clips on,
 * the nav graph points, the projection, and what the scene the actor runs says about its clips.
 * One host is kept per script and actor (see [ActorScript.host]).
 */
class ScriptHost(val animal: ActorAnimal, private val script: ActorScript) {
    /**
     * Plays clips on the actor's tracks and keeps the actor's track mirrors up to date.
     */
    inner class Tracks {
        /**
         * Plays [request] on [track]; null when the skeleton has no such clip. A queued request
         * starts after the current entry, [AnimationRequest.delay] seconds after it completes.
         */
        fun setAnimation(track: Int, request: AnimationRequest): SpineTrackEntry? {
            val state = animal.spine.state
            if (!state.hasAnimation(request.name)) return null
            val previous = animal.trackAnimations[track]
            val entry = if (request.queue) {
                state.addAnimation(track, request.name, request.loop, request.delay)
            } else {
                state.setAnimation(track, request.name, request.loop)
            }
            entry.timeScale = request.timeScale * sceneSpeed(track, request.name)
            entry.mixDuration = mixDuration(previous, request.name)
            animal.trackEntries[track] = entry
            animal.trackAnimations[track] = request.name
            return entry
        }
    }

    /**
     * Frame services of the renderer the actor is drawn by.
     */
    inner class Stats {
        val name: String
            get() = animal.landscape.info.id

        /**
         * Runs [block] once, at the start of the next frame, before the scripts advance.
         */
        fun runNextFrame(block: () -> Unit) {
            animal.landscape.threadController.post(block)
        }
    }

    inner class RendererInfo {
        val stats = Stats()
    }

    val tracks = Tracks()

    val renderer = RendererInfo()

    /**
     * Set when a move script has replaced the body clip.
     */
    var animationChanged = false

    /**
     * Set while the actor plays a clip that moves it by itself.
     */
    var animating = false

    val renderActor: ActorAnimal
        get() = animal

    val motion: ActorMotion
        get() = animal.motion

    val spineHost: SpineObject
        get() = animal.spine

    /**
     * The side the actor faces (1 left, 2 right).
     */
    val facing: Int
        get() = animal.direction

    val isMirrored: Boolean
        get() = animal.flipState == 1

    val isWarningEnabled: Boolean
        get() = Flags.verbose

    /**
     * The walk pace in world units per second: the walk distance per cycle of the main track.
     */
    val baseSpeed: Float
        get() {
            val cycle = animal.trackEntries[0]?.trackDuration?.takeIf { it > 0f } ?: 1f
            return animal.getWalkDistance() / cycle
        }

    /**
     * The sideways step offset the running scene asks for (0 without a scene).
     */
    val stepOffset: Float
        get() = (animal as? HumanActor)?.getSceneAnimations()?.getStepOffset() ?: 0f

    /**
     * Screen pixels per world unit at the actor's depth.
     */
    val pixelScale: Float
        get() = animal.projector?.getScale(animal.worldZ) ?: 1f

    /**
     * The actor's ground position (x, z).
     */
    val currentPosition: Vector2
        get() = animal.getWorldPositionXZ()

    fun getScriptId(): String = script.getScriptName()

    /**
     * The nav graph points of the arena the actor lives in.
     */
    fun getRouteInfo(): NavPlaces = NavPlaces(animal.getArena())

    /**
     * The names of the events the arena's scripts post.
     */
    fun getRegistry(): EventBus.Registry = animal.getArena().eventBus.getRegistry()

    /**
     * The screen point of the ground point [p].
     */
    fun projectPoint(p: Vector2): Vector2 = animal.requireProjector().toScreen(p)

    /**
     * The move from [from] to [to]: a straight line over the ground. A person remembers its
     * direction to pick the walk clip.
     */
    fun computeRoute(from: Vector2, to: Vector2): Vector2 {
        val route = to - from
        (animal as? HumanActor)?.setMoveDirection(route)
        return route
    }

    /**
     * Frees the actor's booking of the nav node it was walking to; it now stands there.
     */
    fun releaseDestination(node: Int) {
        animal.releaseNode(node)
        animal.setNodeId(node)
    }

    /**
     * The walk clip for a move [angle] degrees off the ground line, for actors with 45 and 90
     * degree clips: "45"/"90" going away ([upper]), "from_45"/"from_90" coming closer. Null for
     * moves close to the line, which use the plain walk.
     */
    fun getSpecialAnimation(angle: Float, upper: Boolean): String? {
        val name = when {
            angle < 22.5f -> return null
            angle < 67.5f -> if (upper) "45" else "from_45"
            else -> if (upper) "90" else "from_90"
        }
        return animal.buildActivityAnimation(name)
    }

    /**
     * The clips of a turn from [current] to the walk [next]: the full turn clip first and the
     * clip to queue second. The running scene may ask for another turn clip (e.g. "rotation/0"
     * after its special clips). Null when there is nothing to turn from.
     */
    fun getFlipAnimations(current: String, next: String): Array<String>? {
        // A held pose (a stand) has nothing to flip from: a clip queued after it would never start.
        if (current.isEmpty() || animal.trackEntries[0]?.isPlaying() != true) return null
        val turn = (animal as? HumanActor)?.getSceneAnimations()?.getTurnAnimation(current, true)
            ?: animal.buildActivityAnimation("turn")
        return arrayOf(turn, turn)
    }

    private fun sceneSpeed(track: Int, name: String): Float {
        return (animal as? HumanActor)?.getSceneAnimations()?.getSpeedFor(track, name) ?: 1f
    }

    private fun mixDuration(previous: String, next: String): Float {
        if (previous.isEmpty()) return 0f
        return (animal as? HumanActor)?.getSceneAnimations()?.getTransitionDuration(previous, next) ?: 0f
    }
}
