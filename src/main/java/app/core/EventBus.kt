package app.core

import rs.core.log

/**
 * The village's event bus: scripts post named events ("tree_shake", "beware_road",
 * "disappear", ...) and listeners get them. A listener subscribed to a name gets only the events
 * of that name; one subscribed without a name gets all. The names a bus knows are kept in its
 * [Registry]; posting a name nobody registered is logged.
 */
class EventBus {
    /**
     * An event; [source] is the script that posted it.
     */
    class Event(val name: String?, val source: app.grandpa.ScriptBase?, val isStart: Boolean = false)

    interface Listener<E> {
        fun onEvent(event: E)
    }

    /**
     * The event names a bus knows.
     */
    class Registry {
        private val names = LinkedHashSet<String>()

        fun register(name: String) {
            names.add(name)
        }

        fun isRegistered(name: String): Boolean = name in names
    }

    private class Subscription(val name: String?, val listener: Listener<in Event>)

    private val subscriptions = ArrayList<Subscription>()
    private val registry = Registry()

    fun getRegistry(): Registry = registry

    fun subscribe(listener: Listener<in Event>) {
        subscribe(null, listener)
    }

    fun subscribe(name: String?, listener: Listener<in Event>) {
        if (subscriptions.any { it.name == name && it.listener === listener }) return
        if (name != null) registry.register(name)
        subscriptions.add(Subscription(name, listener))
    }

    /**
     * Drops every subscription of [listener].
     */
    fun unsubscribe(listener: Listener<in Event>) {
        subscriptions.removeAll { it.listener === listener }
    }

    /**
     * Delivers [event] to the listeners of its name and to those of every name, in the order
     * they subscribed.
     */
    fun post(event: Event) {
        val name = event.name
        if (name != null && !registry.isRegistered(name)) {
            log("EventBus: unregistered event $name")
        }
        for (subscription in ArrayList(subscriptions)) {
            if (subscription.name == null || subscription.name == name) {
                subscription.listener.onEvent(event)
            }
        }
    }
}
