package village

import script.ActorScript

class VillageArena {
    /**
     * Ends when the named grandpa activity is no longer active, checked each tick, or on its
     * timeout.
     */
    private inner class ActorWaitTaskOne(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        /**
         * Stops the bench controller however the wait ends.
         */
        override fun doFinish() {
            benchController.stop()
        }
    }

    private inner class ActorWaitTaskTwo(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        override fun doFinish() {
            benchController.stop()
        }
    }

    private inner class ActorWaitTaskThree(
        timeoutMs: Int,
        private val activityId: String,
    ) : ActorScript() {
        init {
            setTimeoutMs(timeoutMs)
        }

        override fun doTick() {
            if (!grandpa.isActivityActive(activityId)) {
                finish()
            }
        }

        override fun doFinish() {
            benchController.stop()
        }
    }
}
