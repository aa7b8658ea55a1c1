package core

import config.Flags

/**
 * Application-wide switches the landscapes read: static mode (no random activities; actors stand
 * still), the demo and test builds, and debug mode.
 */
object AppFlags {
    private val staticMode = Property(false)

    /** The demo build: no random activities, and the snowman is always loaded. */
    var isDemo = false

    /** Automated test runs: no random activities, and the snowman is always loaded. */
    var isTest = false

    /** Debug mode, the same switch as [Flags.debug]. */
    val isDebug: Boolean
        get() = Flags.debug

    /**
     * Static mode. Its listeners are called with the new value when it changes, so the landscapes
     * can rebuild or restart their actors.
     */
    fun getStaticMode(): Property<Boolean> {
        return staticMode
    }

    /**
     * A value whose listeners are called with the new value each time it changes.
     */
    class Property<T>(initial: T) {
        private var value: T = initial
        private val listeners = ArrayList<(T) -> Unit>()

        fun getValue(): T {
            return value
        }

        fun setValue(newValue: T) {
            if (value == newValue) return
            value = newValue
            for (listener in listeners.toList()) {
                listener(newValue)
            }
        }

        fun addListener(listener: (T) -> Unit) {
            listeners.add(listener)
        }

        /** Removal is by equality, so a bound reference `::f` removes what `addListener(::f)` added. */
        fun removeListener(listener: (T) -> Unit) {
            listeners.remove(listener)
        }
    }
}
