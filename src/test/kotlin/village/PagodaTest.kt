/*
 * Checks the Pagoda landscape's house and its single lantern. The house takes a wind angle, the
 * lantern's pendulum settles at the opposite stick angle, each wind change logs one line for the
 * house and one for the lantern, and the lantern switches on with the light.
 */
package village

import house.House
import house.Lantern
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import swing.SwingMath
import support.start

class PagodaTest {
    @Test
    fun `the lanterns swing with the clamped wind and light up at night`() {
        val run = start("--landscape", "Pagoda", "--wind", "12", "--seconds", "30")
        val pagoda = run.open()
        val house = pagoda.parts.single() as House
        val lantern = house.children.filterIsInstance<Lantern>().single()
        // windOffset at wind 12 equals windAngle(8, 3), so the speed is clamped at 8 before the
        // angle is taken.
        assertEquals(SwingMath.windAngle(8f, 3f), house.windOffset)
        // The pendulum has come to rest at the stick angle.
        assertEquals(-house.windOffset, lantern.mc!!.rotation, 1e-3f)

        pagoda.getHost().setWindSpeed(-3f)
        assertEquals(SwingMath.windAngle(-3f, 3f), house.windOffset)
        // The text after " I " in the last two lines must be the house refresh followed by the
        // lantern refresh.
        val refreshed = run.lines.takeLast(2).map { it.substringAfter(" I ") }
        assertEquals(listOf("house_mc: wind -3.0, windOffset ${house.windOffset}", "lantern1_mc: stick angle ${-house.windOffset}"), refreshed)

        val on = lantern.requireContainer().getChildByName("on_mc")
        val off = lantern.requireContainer().getChildByName("off_mc")
        assertTrue(off.isVisible && !on.isVisible)
        pagoda.context.setLight(true)
        assertTrue(on.isVisible && !off.isVisible)
        assertTrue(run.lines.last().endsWith("lantern1_mc: on_mc, light colour"))

        run.close()
        // After close, a wind change leaves windOffset at its -3 value.
        pagoda.getHost().setWindSpeed(5f)
        assertEquals(SwingMath.windAngle(-3f, 3f), house.windOffset)
    }
}
