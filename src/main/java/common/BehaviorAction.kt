package common

import app.village.move.WaitAction
import arena.LevelSpan
import script.Actor
import village.ActionGroup
import village.ArenaActivity
import landscape.spine.SpineLandscapeActor

/**
 * Runs the behaviour a place stands for: the action of an [ArenaActivity], the task of an
 * [ActionGroup], or, for a plain [LevelSpan], nothing but holding on. When the span is looped
 * ([LevelSpan.isLooped]) the behaviour starts over each time it ends, until the step is
 * cancelled.
 */
class BehaviorAction(private val span: LevelSpan) : Actor() {
    private var running: Actor? = null

    override fun start() {
        next()
    }

    override fun update2(dt: Float) {
        val step = running ?: return
        step.advance(dt)
        if (step.isEnded) {
            running = null
            if (isRunning && span.isLooped) next() else finish()
        }
    }

    override fun cancel() {
        running?.cancel()
        super.cancel()
    }

    private fun next() {
        val actor = performer as SpineLandscapeActor
        val step = when (span) {
            is ArenaActivity -> span.createActivity(actor)
            is ActionGroup -> span.createTask()
            else -> if (span.isLooped) WaitAction() else null
        }
        if (step == null) {
            finish()
            return
        }
        running = step
        step.startOn(actor)
    }
}
