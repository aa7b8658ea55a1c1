package action

import app.grandpa.GrandpaScene
import arena.ActorAnimal
import character.GameContext
import random.RandomSource
import rs.lib.mp.spine.SpineTrackEntry
import spine.AnimationRequest
import villagers.HumanActor

/**
 * Plays clip [name] on the actor's body track and ends when it has played ([loop]: it plays
 * until the step is cancelled). [exclusive] clears the other tracks (hand, head) first. The scene
 * the actor runs sets the clip's speed and blend, and in its RANDOM_FORWARD play mode the clip
 * starts at a random frame.
 */
open class AnimAction(
    private val name: String,
    private val loop: Boolean = false,
    private val exclusive: Boolean = false
) : ActionBase() {
    private var entry: SpineTrackEntry? = null

    override fun getName(): String? = name

    override fun start() {
        begin()
    }

    /**
     * Starts the clip.
     */
    open fun begin() {
        val actor = performer as? ActorAnimal ?: throw IllegalStateException("$name runs on no village actor")
        actor.isVisible = true
        actor.motion.stop()
        if (exclusive) {
            for (track in 1 until actor.trackEntries.size) {
                if (actor.trackEntries[track] != null) actor.stopAnimation(track)
            }
        }
        val played = host().tracks.setAnimation(0, AnimationRequest(name, loop))
        if (played == null) {
            finish()
            return
        }
        val scene = (actor as? HumanActor)?.getSceneAnimations() as? GrandpaScene
        if (scene?.getGameContext()?.getPlayMode() == GameContext.PlayMode.RANDOM_FORWARD && played.frameCount > 0) {
            played.frame = RandomSource.Default.nextInt(played.frameCount)
        }
        entry = played
    }

    override fun update(dt: Float) {
        val played = entry ?: return
        val actor = performer as? ActorAnimal ?: return
        // Another step or scene has replaced the clip: this one is over.
        if (actor.spine.state.getCurrent(0) !== played) {
            finish()
            return
        }
        if (!loop && played.isComplete) {
            finish()
        }
    }

    private var frameCallback: (() -> Unit)? = null
    private var eventListener: ((String) -> Unit)? = null

    /**
     * Calls [callback] every frame while the clip plays.
     */
    fun setCallback(callback: () -> Unit) {
        frameCallback = callback
    }

    /**
     * Calls [listener] with the name of each named event the clip reaches.
     */
    fun setEventListener(listener: (String) -> Unit) {
        eventListener = listener
    }

    override fun bind(actor: yo.lib.mp.gl.landscape.actor.LandscapeActor) {
        super.bind(actor)
        val animal = actor as? ActorAnimal ?: return
        if (frameCallback != null) {
            val spine = animal.spine
            var onFrame: ((rs.lib.mp.spine.SpineObject) -> Unit)? = null
            onFrame = { _ ->
                if (isEnded) {
                    spine.onPostUpdate.remove(checkNotNull(onFrame))
                } else if (entry != null) {
                    frameCallback?.invoke()
                }
            }
            spine.onPostUpdate.add(onFrame)
        }
        if (eventListener != null) {
            val events = animal.landscape.renderer.onSpineEvent
            var onEvent: ((rs.lib.mp.spine.SpineEvent) -> Unit)? = null
            onEvent = { event ->
                if (isEnded) {
                    events.remove(checkNotNull(onEvent))
                } else if (event.entry === entry && event.type == rs.lib.mp.spine.SpineAnimationState.EVENT) {
                    eventListener?.invoke(event.name)
                }
            }
            events.add(onEvent)
        }
    }
}
