// Stand-in for the landscape host's event listener interface.
package rs.core.event

interface EventListener<T> {
    fun onEvent(value: T)
}
