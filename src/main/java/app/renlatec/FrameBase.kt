package app.renlatec

import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import app.grandpa.SceneLandscape
import grandma.Grandma
import grandma.Scene
import scene.SceneActions

/**
 * A two-actor scene of grandpa (side A, [updateGrandpa]) and grandma (side B, [updateGrandma]),
 * with [onStepDone] after each round.
 */
open class FrameBase(grandpa: Grandpa, grandma: Grandma) : DuoScene(grandpa, grandma) {
    override fun playTurn(s: SceneActions) {
        updateGrandpa(s)
    }

    override fun playStep(s: SceneActions) {
        updateGrandma(s)
    }

    /**
     * Grandpa's turn; a side with nothing to play finishes.
     */
    open fun updateGrandpa(s: SceneActions) {
        s.finish()
    }

    /**
     * Grandma's turn; a side with nothing to play finishes.
     */
    open fun updateGrandma(s: SceneActions) {
        s.finish()
    }

    override fun nextPhase() {
        onStepDone()
    }

    /**
     * Runs after each round.
     */
    open fun onStepDone() {
    }

    /**
     * Grandpa's scene script.
     */
    fun getGrandpaScript(): GrandpaScene = a as GrandpaScene

    /**
     * Grandma's scene script.
     */
    fun getGrandmaScript(): Scene = b as Scene

    /**
     * The landscape as the scene uses it.
     */
    fun getLandscape(): SceneLandscape = SceneLandscape(village)
}
