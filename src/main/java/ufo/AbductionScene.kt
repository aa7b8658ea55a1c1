package ufo

import livestock.LivestockActor
import scene.SceneActions
import script.Actor

/**
 * An actor is taken up by the UFO. The UFO comes over it ([UfoAbductingScene]); then the actor
 * plays its lift clip ([setLiftAnimation]; [onLiftStart] is called as it begins) and its fade
 * clip, and is gone. An abduction played as one clip sets it with [setAnimationName].
 */
open class AbductionScene : SceneActions("abduction") {
    private var liftAnimation = "scene/abduction/lift"
    private var fadeAnimation: String? = "scene/abduction/fade"

    fun setLiftAnimation(name: String) {
        liftAnimation = name
    }

    fun setFadeAnimation(name: String) {
        fadeAnimation = name
    }

    /**
     * Plays the whole abduction as clip [name].
     */
    fun setAnimationName(name: String) {
        liftAnimation = name
        fadeAnimation = null
    }

    /**
     * Called when the actor starts to rise; the scene may queue what goes with it (sounds).
     */
    open fun onLiftStart() {
    }

    override fun runActivity() {
        val target = arenaActor
        val ufo = host.ufo
        val scene = UfoAbductingScene(target)
        ufo.load { ufo.runScript(scene) }
        add(Until { scene.isOverTarget || scene.isEnded })
        addCallback {
            (target as? LivestockActor)?.isAbducted = true
            target.motion.stop()
            target.playAnimationOnTrack(0, liftAnimation, false)
            onLiftStart()
            add(Until { target.trackEntries[0]?.isComplete != false })
            fadeAnimation?.let { fade ->
                addCallback { target.playAnimationOnTrack(0, fade, false) }
                add(Until { target.trackEntries[0]?.isComplete != false })
            }
            addCallback { target.isVisible = false }
            // After a one-clip abduction the actor is put back, once the UFO has carried it off.
            if (fadeAnimation == null) add(Until { scene.isEnded })
        }
    }

    /**
     * Waits until [condition] holds.
     */
    private class Until(private val condition: () -> Boolean) : Actor() {
        override fun start() {
            if (condition()) finish()
        }

        override fun update2(dt: Float) {
            if (condition()) finish()
        }
    }
}
