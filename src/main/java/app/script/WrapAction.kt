package app.script

import script.Actor

/**
 * Runs [wrapped] as a step of a queue: it starts on the queue's actor, is advanced every frame
 * and the wrap ends when it does. Cancelling the wrap cancels it.
 */
class WrapAction(private val wrapped: Actor) : Actor() {
    override fun start() {
        val actor = checkNotNull(performer) { "wrap runs on no actor" }
        wrapped.onDone {
            if (!isEnded) {
                if (wrapped.isCancelled) cancel() else finish()
            }
        }
        wrapped.startOn(actor)
    }

    override fun update2(dt: Float) {
        wrapped.advance(dt)
    }

    override fun cancel() {
        wrapped.cancel()
        super.cancel()
    }

    /**
     * Runs what [group] stands for ([village.ActionGroup.createTask]).
     */
    constructor(group: village.ActionGroup) : this(group.createTask())
}
