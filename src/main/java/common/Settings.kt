package common

import config.Flags

/**
 * Run-time display and speed settings.
 */
object Settings {
    /** Whether actors show a marker at their pivot. */
    val showActorPivots = Switch(false)

    /** Debug mode; the same switch as [Flags.debug]. */
    val debug: Boolean
        get() = Flags.debug

    /** The global animation and movement speed; 1 is normal. */
    var speed: Float = 1f

    /**
     * A Boolean setting whose listeners are called with the new value when it changes.
     */
    class Switch(initial: Boolean) {
        private val listeners = ArrayList<(Boolean) -> Unit>()

        var value: Boolean = initial
            set(v) {
                if (field == v) return
                field = v
                for (listener in listeners.toList()) listener(v)
            }

        fun add(listener: (Boolean) -> Unit) {
            listeners.add(listener)
        }

        fun remove(listener: (Boolean) -> Unit) {
            listeners.remove(listener)
        }
    }
}
