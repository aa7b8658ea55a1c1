/*
 * Checks the village's visitors and small creatures: tractor, ufo, storks, butterflies and moths,
 * fireflies, bugs, dragonflies and hens. Most tests run in static mode with one command. Each test
 * starts a run, reads which clips an actor played and which scripts started or ended, and checks
 * where the visitor ends up, often offscreen and hidden. `collapsed` folds repeats of a clip so a
 * loop logged many times counts as one step.
 */
package village

import app.core.EventBus
import arena.ActorAnimal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineSkeletonRegistry
import storks.StorkController
import support.arena
import support.ended
import support.offscreen
import support.played
import support.runUntil
import support.start
import support.started

class VisitorsTest {
    /** [played] with a clip repeated in a row counted once. */
    private fun collapsed(played: List<String>): List<String> = played.filterIndexed { i, a -> i == 0 || played[i - 1] != a }

    @Test
    fun `the tractor drives through along the road and warns the village`() {
        val run = start("--static", "true", "--seconds", "1")
        val events = ArrayList<EventBus.Event>()
        // Every event posted on the arena's bus is collected, whatever its name.
        run.arena.eventBus.subscribe(object : EventBus.Listener<EventBus.Event> {
            override fun onEvent(event: EventBus.Event) {
                events.add(event)
            }
        })
        assertTrue(run.open().specialEvent("tractor"))
        run.runFrames(40f)
        val tractor = run.arena.tractor
        assertTrue(run.ended("tractor", "TractorScript"))
        // Across the whole run the tractor plays only drive.
        assertEquals(listOf("drive"), run.played("tractor").distinct())
        // Exactly two events must arrive, in this order.
        assertEquals(listOf("beware_road", "disappear"), events.map { it.name })
        // An event with a null source fails this check.
        assertTrue(events.all { it.source?.walker === tractor })
        // The tractor must drive at exactly the road level's z.
        assertEquals(run.arena.getViewController().getZoneMap().getZ(levels.VillageLevels.LevelType.ROAD), tractor.worldZ)
        assertTrue(offscreen(run.arena, tractor))
        assertFalse(tractor.isVisible)
        run.close()
    }

    @Test
    fun `the ufo flies by at night, hovering between hops`() {
        val run = start("--static", "true", "--hour", "23", "ufo_flight", "--seconds", "80")
        val ufo = run.arena.ufo
        assertTrue(run.ended("ufo", "UfoFlightScript"))
        val steps = collapsed(run.played("ufo"))
        // The first four steps must be fly, lights, hover and fly, and the flight must end on fly.
        assertEquals(listOf("fly", "lights", "hover", "fly"), steps.take(4))
        assertEquals("fly", steps.last())
        assertTrue(offscreen(run.arena, ufo))
        assertFalse(ufo.isVisible)
        run.close()
    }

    @Test
    fun `the ufo beams an alien down for a look around and leaves`() {
        val run = start("--static", "true", "--hour", "23", "ufo_alien", "--seconds", "40")
        assertTrue(run.ended("ufo", "AlienScript"))
        // Compared without collapsing, so none of these clips may be logged twice in a row.
        assertEquals(
            listOf("fly", "lights", "hover", "alien/beam_down", "alien/look_around", "alien/beam_up", "fly"),
            run.played("ufo")
        )
        assertTrue(offscreen(run.arena, run.arena.ufo))
        assertFalse(run.arena.ufo.isVisible)
        run.close()
    }

    @Test
    fun `a ufo whose skeleton fails to load is not made ready and flies no command`() {
        val skeleton = SpineSkeletonRegistry.get("ufo")
        skeleton.isMissing = true
        // The finally block clears the missing flag even when an assertion fails.
        try {
            val run = start("--hour", "23", "ufo_flight", "--seconds", "5")
            // The ufo must not be loaded, and UfoFlightScript must never start.
            assertFalse(run.arena.ufo.isLoaded)
            assertFalse(run.started("ufo", "UfoFlightScript"))
            run.close()
        } finally {
            skeleton.isMissing = false
        }
    }

    @Test
    fun `one stork flies over the nest and the other lands on it`() {
        val run = start("--static", "true", "--season", "spring", "--hour", "12", "stork", "--seconds", "40")
        val storks = run.arena.storkController
        val nest = storks.getNest()
        assertTrue(nest.isVisible)
        // The nest must sit exactly at NEST_X.
        assertEquals(StorkController.NEST_X, nest.worldX)
        assertTrue(run.ended("stork", "StorkFlightScript"))
        // The flying stork plays fly, glide, fly and then is hidden.
        assertEquals(listOf("fly", "glide", "fly"), run.played("stork"))
        assertFalse(storks.getStork().isVisible)
        assertTrue(run.ended("stork2", "StorkLandingScript"))
        assertEquals(listOf("fly", "land", "idle"), run.played("stork2"))
        val landed = storks.getSecondStork()
        assertTrue(landed.isVisible)
        // The landed stork must be within 0.01 of the nest point on both axes.
        assertEquals(StorkController.NEST_X, landed.worldX, 0.01f)
        assertEquals(StorkController.NEST_Y, landed.worldY, 0.01f)
        run.close()
    }

    @Test
    fun `a stork brings a baby to the door and flies off`() {
        val run = start("--static", "true", "--season", "spring", "--hour", "12", "stork_baby", "--seconds", "40")
        val stork = run.arena.storkController.getStork()
        assertTrue(run.ended("stork", "StorkBabyScript"))
        assertEquals(listOf("fly", "drop", "fly"), run.played("stork"))
        assertTrue(offscreen(run.arena, stork))
        assertFalse(stork.isVisible)
        run.close()
    }

    @Test
    fun `a butterfly comes by day and a moth by night, and resident ones rest in static mode`() {
        val day = start("--static", "true", "--hour", "12", "butterfly", "--seconds", "200")
        // Exactly one butterfly flight starts in the 200 s.
        assertEquals(1, day.lines.count { it.endsWith("butterfly: start FlightScript") })
        assertTrue(day.ended("butterfly", "FlightScript"))
        assertTrue("sit" in day.played("butterfly"))
        day.close()
        // The same command at hour 23 brings a moth, whose only clip is fly.
        val night = start("--static", "true", "--hour", "23", "butterfly", "--seconds", "200")
        assertTrue(night.ended("moth", "FlightScript"))
        assertEquals(listOf("fly"), night.played("moth").distinct())
        night.close()
    }

    @Test
    fun `a firefly glows as it flies by on a summer night`() {
        val run = start("--static", "true", "--season", "summer", "--hour", "23", "firefly", "--seconds", "400")
        assertTrue(run.ended("firefly", "FlightScript"))
        assertEquals(listOf("fly", "glow"), run.played("firefly"))
        run.close()
    }

    @Test
    fun `a bug flies in, lands, crawls about and flies off`() {
        val run = start("--static", "true", "--hour", "12", "bug", "--seconds", "60")
        assertTrue(run.ended("bug", "BugScript"))
        val steps = collapsed(run.played("bug"))
        // After collapsing, the bug's flight must begin with fly, land, walk, idle and end with
        // takeoff, fly.
        assertEquals(listOf("fly", "land", "walk", "idle"), steps.take(4))
        assertEquals(listOf("takeoff", "fly"), steps.takeLast(2))
        run.close()
    }

    @Test
    fun `a dragonfly darts and hovers over the pond`() {
        val run = start("--static", "true", "--season", "summer", "--hour", "12", "dragonfly", "--seconds", "60")
        assertTrue(run.ended("dragonfly", "DragonflyScript"))
        val steps = run.played("dragonfly")
        // At least three hover clips, counted without collapsing.
        assertTrue(steps.count { it == "hover" } >= 3)
        assertEquals("fly", steps.last())
        run.close()
    }

    @Test
    fun `the hens follow the season`() {
        val run = start("--season", "summer", "--seconds", "5")
        // The hens are found by the names chicken1 to chicken4; the cast fails if one of them is
        // not an ActorAnimal.
        val hens = (1..4).map { run.arena.getContainer().getChildByName("chicken$it") as ActorAnimal }
        assertTrue(hens.all { it.isVisible })
        assertTrue(run.started("chicken1", "Wander"))
        run.open().context.setSeason("winter")
        run.runFrames(1f)
        // Winter hides all four hens within a second, and spring shows them again within two.
        assertTrue(hens.none { it.isVisible })
        run.open().context.setSeason("spring")
        run.runFrames(2f)
        assertTrue(hens.all { it.isVisible })
        run.close()
    }

    @Test
    fun `the ambience brings fireflies on summer nights`() {
        // Not static, so the ambience itself must start a firefly flight within 200 s.
        val run = start("--season", "summer", "--hour", "23", "--seconds", "200")
        assertTrue(run.started("firefly", "FlightScript"))
        run.close()
    }

    @Test
    fun `the tractor and the ufo go back to their rounds after a command`() {
        // Each pair names the command and its end line. The actor is the text before the colon,
        // "tractor" or "ufo".
        for ((name, end) in listOf("tractor" to "tractor: end TractorScript", "ufo_cow" to "ufo: end Departure")) {
            // Only 0.1 s is run at start; the rest of the time comes from runUntil below.
            val run = start(name, "--seconds", "0.1")
            val actor = end.substringBefore(":")
            assertTrue(run.runUntil(150f, end), name)
            // The first info line of that actor after the end line, or null if there is none.
            val next = run.lines.dropWhile { !it.endsWith(end) }.drop(1).firstOrNull { " I $actor: " in it }
            // The "== true" makes a null next fail too, with null as the message.
            assertTrue(next?.endsWith("$actor: start Rounds") == true, next)
            run.close()
        }
    }
}
