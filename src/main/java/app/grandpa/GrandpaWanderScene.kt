/*
 * Drives grandpa's wander. onStart scales his body and picks one of two fixed point routes at
 * random. When resuming, it places him at a random route point; otherwise it places him randomly
 * and may queue a one-time stretch. Each tick then either queues the walk home and exit once
 * timeOfDay passes HOME_TIME, or queues a walk over the route with random mini scenes and sweat
 * chances when tired. onFrame recomputes the mini scene speed from tiredness, and getSpeedFor
 * applies it only to mini scene animations.
 */
package app.grandpa

import action.AnimAction
import app.village.move.IdleAction
import app.village.move.SpeechAction
import app.core.EventBus as Events
import app.scene.ExitAction
import app.random.RandomIndex
import kotlin.random.Random

class GrandpaWanderScene : GrandpaScene("grandpa_wander"), Events.Listener<Events.Event> {

    companion object {
        private const val HOME_TIME = 90f
    }

    private lateinit var points: Array<Int>
    private val randomIndex = RandomIndex(2)

    /**
     * Stored as full "mini_scene/..." paths, so the contains checks below must be given full
     * animation names.
     */
    private val miniSceneAnims = arrayOf(
        "forgot_something",
        "it_seemed",
        "look_in_the_sky",
        "scratch_beard",
        "scratch_head",
        "pluck_a_flower",
        "thinkig_like_steve",
        "sweat"
    ).map { "mini_scene/$it" }.toTypedArray()

    /**
     * Starts at 1 and is replaced on each frame by onFrame.
     */
    private var miniSceneSpeed = 1f

    override fun onEvent(event: Events.Event) {
        // No-op.
    }

    override fun onTick() {
        // Past HOME_TIME the exit sequence is queued and the tick returns without any wandering.
        if (timeOfDay() > HOME_TIME) {
            queue(SpeechAction(HOUSE_DOOR))
            queue(IdleAction())
            queue(exitAnimation())
            queue(ExitAction())
            return
        }

        queue(SpeechAction(points))

        // Applies only when tired, and passes for draws above 0.7; the same roll is repeated after
        // the mini scenes.
        if (grandpa.isTired() && dice().nextFloat() > 0.7f) {
            queue(AnimAction("mini_scene/sweat"))
        }

        // Random picks among the first seven mini scenes.
        for (i in 0 until dice().nextInt(2, 5)) {
            // "sweat" sits at index 7, so it is queued only by the tiredness rolls and not by this
            // loop.
            queue(AnimAction(miniSceneAnims[randomIndex.next(7)]))
        }

        if (grandpa.isTired() && dice().nextFloat() > 0.7f) {
            queue(AnimAction("mini_scene/sweat"))
        }
    }

    override fun getSpeedFor(index: Int, name: String): Float {
        return if (miniSceneAnims.contains(name)) {
            miniSceneSpeed
        } else {
            super.getSpeedFor(index, name)
        }
    }

    override fun onUpdate() {
        super.onUpdate()
        // The scene is unsubscribed from events on every update, after the base update has run.
        events().unsubscribe(this)
    }

    override fun onStart() {
        body().setScale(0.65f)

        points = if (dice().nextBoolean()) {
            arrayOf(8, 9, 34, 2, 3, 18)
        } else {
            arrayOf(1, 23, 0, 5)
        }
        if (isResuming(1)) {
            // A resumed scene starts at a random point of the chosen route rather than a random
            // place.
            placeAt(points.random(Random))
        } else {
            placeRandomly()
            // The stretch is queued only if grandpa can stretch and the state shows none done yet.
            if (grandpa.canStretch() && !state().hasStretched()) {
                queue(GrandpaScene.StretchAnimation())
            }
        }
        // The base start runs after placement, so any stretch is already queued ahead of what it
        // adds.
        super.onStart()
    }

    override fun onFrame(l: Long) {
        // 0.7 at no tiredness, 0.5 at full tiredness.
        miniSceneSpeed = -0.19999999f * grandpa.tiredness() + 0.7f
        super.onFrame(l)
    }

    override fun getWalkAnimFor(walkAnim: String, mirror: Boolean): String {
        // Mirrored mini scene names are swapped for "rotation/0"; unmirrored ones go to the base
        // lookup.
        return if (miniSceneAnims.contains(walkAnim) && mirror) {
            "rotation/0"
        } else {
            super.getWalkAnimFor(walkAnim, mirror)
        }
    }

}
