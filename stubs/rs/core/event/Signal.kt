// Stand-in for the landscape host's Signal: an ordered list of listeners called on dispatch.
package rs.core.event

/**
 * Listeners are either functions or [EventListener]s. They are called in the order they were
 * added; [dispatch] walks a copy, so listeners may add or remove listeners while it runs. Removal
 * is by `equals`, so a bound reference such as `::f` removes what `add(::f)` added.
 */
open class Signal<T> {
    private val listeners = ArrayList<Any>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun add(listener: EventListener<in T>) {
        listeners.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    fun remove(listener: EventListener<in T>) {
        listeners.remove(listener)
    }

    fun removeAll() {
        listeners.clear()
    }

    fun dispatch(value: T) {
        for (listener in listeners.toList()) {
            @Suppress("UNCHECKED_CAST")
            if (listener is EventListener<*>) {
                (listener as EventListener<T>).onEvent(value)
            } else {
                (listener as (T) -> Unit).invoke(value)
            }
        }
    }
}

/** A signal of untyped values, for `Signal()` written without a type argument. */
fun Signal(): Signal<Any?> {
    return Signal<Any?>()
}
