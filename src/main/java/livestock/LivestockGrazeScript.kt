package livestock

import app.village.move.MoveToScript
import base.DirectionUtils
import geom.Vector2
import motion.ClipMotion
import random.RandomSource
import random.Randoms
import scene.SceneActions

/**
 * A farm animal grazes: with its grazing gait ([buildGrazeScript]) it eats (head clips on track
 * 1 of [LivestockActor.grazeConfig]), lifts its head now and then and takes a few slow steps.
 * After each round it stops with the chance set by [setChance], or when [checkReady] says so.
 */
abstract class LivestockGrazeScript(id: String) : SceneActions(id) {
    private var chance = 0.05f
    private var rounds = 0

    val animal: LivestockActor
        get() = performer as LivestockActor

    /**
     * The chance per round that grazing ends.
     */
    fun setChance(value: Float) {
        chance = value
    }

    /**
     * The script this one runs in: the animal's own script.
     */
    fun parentScript(): SceneActions? = animal.script as? SceneActions

    /**
     * Gives the animal its grazing gait.
     */
    abstract fun buildGrazeScript()

    /**
     * True when grazing must end now (asked after each round).
     */
    open fun checkReady(): Boolean = false

    override fun runActivity() {
        buildGrazeScript()
        queueRound()
    }

    override fun onActivityStep() {
        rounds++
        if (checkReady() || isEnded) return
        if (rounds >= MAX_ROUNDS || RandomSource.Default.nextFloat() < chance) {
            finish()
            return
        }
        queueRound()
    }

    private fun queueRound() {
        val config = animal.grazeConfig()
        val roll = RandomSource.Default.nextFloat()
        when {
            roll < 0.6f && config.eatTracks.isNotEmpty() -> eat(Randoms.pick(config.eatTracks))
            roll < 0.75f && config.eatUpTracks.isNotEmpty() -> eat(Randoms.pick(config.eatUpTracks))
            else -> step()
        }
    }

    private fun eat(track: String) {
        add(HeadStep(track))
    }

    /**
     * A slow step or two ahead, or back when the walk range ends ahead.
     */
    private fun step() {
        val a = animal
        val distance = a.getStepDistance() * 2f
        var direction = a.direction
        val range = a.getWalkRange()
        val ahead = a.worldX + DirectionUtils.sign(direction) * distance
        if (ahead < range.start || ahead > range.end) direction = DirectionUtils.opposite(direction)
        add(MoveToScript(Vector2(a.worldX + DirectionUtils.sign(direction) * distance, a.worldZ)))
        add(ClipMotion("graze/idle").toStep())
    }

    override fun doFinish() {
        animal.stopAnimation(1)
    }

    /**
     * Plays one head clip on track 1 and waits for it.
     */
    private class HeadStep(private val track: String) : script.Actor() {
        override fun start() {
            (performer as LivestockActor).playAnimationOnTrack(1, track, false)
        }

        override fun update2(dt: Float) {
            val entry = (performer as LivestockActor).trackEntries[1]
            if (entry == null || entry.isComplete) finish()
        }
    }

    companion object {
        private const val MAX_ROUNDS = 200
    }
}
