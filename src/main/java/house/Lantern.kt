/*
 * A swinging lantern on a House. On attach it builds a Stick over its clip with a random length
 * and gamma 0.98, with its rest angle set from the house's windOffset. On light updates it shows
 * on_mc or off_mc.
 */
package house

import context.ContextDelta
import parts.StaticObjectPart
import random.RandomSource as Rng
import rs.core.log
import scenery.LandscapePart
import swing.Stick

class Lantern(path: String) : LandscapePart(path) {
    private lateinit var stick: Stick

    init {
        add(StaticObjectPart("body_mc", 400f))
    }

    override fun doAttach() {
        stick = Stick(mc).apply {
            // The length is 8 times a random factor in [0.7, 1.0), so from 5.6 up to just under 8.
            length = (0.7f + 0.3f * Rng.shared.nextFloat()) * 8f
            gamma = 0.98f
        }
        updateStickAngle()
    }

    override fun doDetach() {
        stick.dispose()
    }

    override fun doOnUpdate(delta: ContextDelta) {
        // Only a full update or a light change reapplies the lamp state.
        if (!delta.all && !delta.light) return
        updateLight()
    }

    private fun updateStickAngle() {
        // The parent must be a House. A windOffset of 0.2 gives a rest angle of -0.2.
        val house = parent as House
        stick.restAngle = -house.windOffset
        log("$path: stick angle ${stick.restAngle}")
    }

    private fun updateLight() {
        if (mc == null) {
            rs.core.severe("Lantern.updateLight(), mc missing")
            return
        }
        val level = landscape.ambientLight.level()
        val onMc = requireContainer().getChildByName("on_mc")
        val offMc = requireContainer().getChildByName("off_mc")
        // While the ambient light level is true, the lit clip shows with the "light" colour.
        // Otherwise the unlit clip shows.
        if (level) {
            onMc.isVisible = true
            offMc.isVisible = false
            applyLightColor(onMc, 400f, "light")
            log("$path: on_mc, light colour")
        } else {
            onMc.isVisible = false
            offMc.isVisible = true
            applyColor(offMc, 400f)
            log("$path: off_mc")
        }
    }

    fun refreshStick() {
        updateStickAngle()
    }
}
