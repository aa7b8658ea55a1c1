/*
 * A house with one Lantern. While attached, it listens to the oriental landscape's wind. On each
 * wind change it recomputes windOffset and has each Lantern child reapply its stick's rest angle.
 */
package house

import kotlin.math.abs
import oriental.OrientalLandscape
import rs.core.event.EventListener
import rs.core.log
import scenery.LandscapePart
import swing.SwingMath

class House : LandscapePart("house_mc") {

    var windOffset: Float = 0f
        private set
    private val listener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshWindState()
            children.forEach { if (it is Lantern) it.refreshStick() }
        }
    }

    init {
        add(Lantern("lantern1_mc"))
    }

    override fun doAttach() {
        refreshWindState()
        val wind = (landscapeActor as OrientalLandscape).wind()
        wind.onChange.add(listener)
    }

    override fun doDetach() {
        val wind = (landscapeActor as OrientalLandscape).wind()
        wind.onChange.remove(listener)
    }

    override fun doStart() {
    }

    private fun refreshWindState() {
        val wind = (landscapeActor as OrientalLandscape).wind()
        var speed = wind.speed()
        // Limit the wind speed to the range [-8, 8]
        if (abs(speed) > 8f) {
            // For example, a speed of -12 becomes -8, while a speed of 5 is kept.
            speed = if (speed > 0f) 8f else -8f
        }
        // The clamped speed, with 3, goes through SwingMath.windAngle. Lanterns read the result as
        // their negated rest angle.
        windOffset = SwingMath.windAngle(speed, 3f)
        log("$path: wind $speed, windOffset $windOffset")
    }
}
