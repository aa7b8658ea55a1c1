package activity

import script.Actor

/**
 * A step of an animal script with a label for the logs: [doStart] when it starts, [doTick] each
 * frame until it finishes.
 */
open class Activity : Actor() {
    open fun getLabel(): String = this::class.simpleName ?: "activity"

    open fun doStart() {
    }

    open fun doTick(dt: Float) {
    }

    override fun start() {
        doStart()
    }

    override fun update2(dt: Float) {
        doTick(dt)
    }

    override fun toString(): String = getLabel()
}
