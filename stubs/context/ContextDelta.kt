// Stand-in for the landscape host's scenery update delta (what changed: everything or the light).
package context

open class ContextDelta(val all: Boolean = false, val light: Boolean = false)
