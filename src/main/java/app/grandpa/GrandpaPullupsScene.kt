/*
 * Plays grandpa's pull-ups on the tree. Each tick queues a weighted number of failed starts, one
 * start, a random run of default reps, a failing rep and an end. Grandpa is attached to the tree's
 * branch from a queued callback and detached by the last callback. PlayAnimAction also sets the
 * same animation on the tree's skeleton when it begins, so tree and grandpa stay in step. The
 * activity config is built lazily and hands back this same scene instance as its action.
 */
package app.grandpa

import action.AnimAction
import script.Actor
import arena.LevelSpan
import config.Flags
import random.Randoms
import app.random.WeightedChooser
import village.ArenaActivity
import village.TreeActor

class GrandpaPullupsScene : GrandpaScene("grandpa_pullups") {

    /**
     * Built only on the first read of actions.
     */
    private val bookingLazy = lazy { GrandpaPullupsConfig() }

    init {
        setActivityId("activity_pullups")
    }

    inner class PlayAnimAction(animName: String) : AnimAction(animName) {
        private val animationName = animName

        override fun begin() {
            super.begin()
            tree.skeleton().setAnimation(animationName)
        }
    }

    private inner class GrandpaPullupsConfig : ArenaActivity() {
        init {
            setPoint(TREE)
            setDuration(-1f)
            setSlots(1)
            setExclusive(true)
        }

        override fun createAction(): Actor {
            // Returns the enclosing scene itself, so every action the config creates is this one
            // object.
            return this@GrandpaPullupsScene
        }
    }

    private val tree: TreeActor get() = world().tree()

    override val actions: LevelSpan get() = bookingLazy.value

    override fun onTick() {
        // Weighted roll for how many failed starts are played first.
        val failedStartsChooser = WeightedChooser(arrayOf(
            0.5f to 0,
            0.20f to 1,
            0.10f to 2,
            0.05f to 3))
        val failedStarts = failedStartsChooser.pick()
        // The roll above still happens when failures are disabled; only the queuing is skipped.
        if (!Flags.disableFailures) {
            // The pick is the number of failed starts: none half the time, at most three.
            for (index in 0 until failedStarts) {
                queue(PlayAnimAction("pull_up/start_fail"))
            }
        }
        // The attach runs only when the tree's completion callback fires, not when this callback
        // is queued.
        queueCallback { tree.onComplete { tree.attach(grandpa(), "branch_behind_trunk", "branch_behind_trunk", 40f, 170f) } }

        queue(PlayAnimAction("pull_up/start"))
        val defaultAnimRepeat = Randoms.between(2L, 20L)
        // The inclusive range runs defaultAnimRepeat + 1 times, so a roll of 2 queues three
        // default reps.
        for (i in 0L..defaultAnimRepeat) {
            queue(PlayAnimAction("pull_up/default"))
        }
        queue(PlayAnimAction("pull_up/fail"))
        queue(PlayAnimAction("pull_up/end"))
        queueCallback { tree.detach(grandpa()) }
        endQueue()
    }

    override fun onUpdate() {
        // Detaches only while grandpa is attached, so the call is skipped otherwise.
        if (tree.isAttached(grandpa())) {
            tree.detach(grandpa())
        }
    }
}
