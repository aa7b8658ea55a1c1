// Stand-in for the landscape host's change event: carries the delta object of a change.
package rs.core.event

open class DeltaEvent(val delta: Any?)
