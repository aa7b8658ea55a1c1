/*
 * Checks how the village landscape behaves across the host's lifecycle: pause and play, static
 * mode, hiding, closing and disposing, a ten-minute unattended run, wind, rain, season and a debug
 * property. Each test starts a run from command-line style arguments with `start`, then reads the
 * log lines and the arena's actors. Some tests also change the host, the context or `AppFlags`
 * directly and step more frames with `runFrames`. Each log line begins with a clock token and a
 * kind token. `clock`, `time` and `between` turn these into seconds since the run's first line and
 * filter the lines by kind.
 */
package village

import core.AppFlags
import core.Platform
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import rs.core.event.DeltaEvent
import support.arena
import support.played
import support.start
import support.started
import kotlin.math.abs

class LifecycleTest {
    /**
     * Parses the first token as a Double. The offset in `time` is taken in Double before narrowing
     * to Float, so large clock readings keep their fractions.
     */
    private fun clock(line: String): Double = line.trim().substringBefore(' ').toDouble()

    /** The seconds since the run opened its landscape at which [line] was logged. */
    private fun HostRun.time(line: String): Float = (clock(line) - clock(lines.first())).toFloat()

    /** The lines of kind [kind] ("A", "I", ...) logged after [from] and up to [to] seconds. */
    private fun HostRun.between(from: Float, to: Float, kind: String): List<String> =
        lines.filter { time(it) > from && time(it) <= to && it.trim().split(' ')[1] == kind }

    @Test
    fun `pause stops the animation time and play goes on`() {
        // Timeline: running from 0 to 3 s, paused from 3 to 8 s, then playing from 8 to 10 s.
        val run = start("--wait", "3", "--pause", "--wait", "5", "--play", "--seconds", "2")
        // Starting at 3.05 s leaves a small margin after the pause. No animation (A) or info (I)
        // line may appear until 8 s.
        assertTrue(run.between(3.05f, 8f, "A").isEmpty())
        assertTrue(run.between(3.05f, 8f, "I").isEmpty())
        // After play, at least one animation line must appear between 8 and 10.05 s.
        assertTrue(run.between(8f, 10.05f, "A").isNotEmpty())
        run.close()
    }

    @Test
    fun `static mode rebuilds the actors hidden and idle, and turned off they live again`() {
        val run = start("--wait", "2", "--static", "true", "--seconds", "3")
        val arena = run.arena
        val grandpa = arena.grandpa
        // Switching to static mode after 2 s must cancel grandpa's wander script.
        assertTrue(run.lines.any { run.time(it) > 2f && it.endsWith("grandpa: cancel GrandpaWanderScript") })
        // Each of these seven actors must be hidden and have no script.
        for (actor in listOf(grandpa, arena.grandma, arena.dog, arena.cat, arena.pig, arena.cat2, arena.ufo)) {
            assertFalse(actor.isVisible, actor.name)
            assertNull(actor.script, actor.name)
        }
        // Static mode is turned off through AppFlags directly, then 3 s more are stepped, and the
        // wander script must start again after the 5 s mark.
        AppFlags.getStaticMode().setValue(false)
        run.runFrames(3f)
        assertTrue(run.lines.any { run.time(it) > 5f && it.endsWith("grandpa: start GrandpaWanderScript") })
        // The grandpa object read before static mode must still be loaded and not disposed.
        assertTrue(grandpa.isLoaded && !grandpa.isDisposed)
        run.close()
    }

    @Test
    fun `a long hide closes the door and restarts the actors, a short one does not`() {
        val run = start("--wait", "1", "--seconds", "0")
        val door = run.arena.doorController
        // The door is opened directly through a new Yard on the arena, not by a scene.
        app.grandpa.Yard(run.arena).getDoor().playAnimation("open_home_out", 1f)
        // A 2 s hide must leave the door open and log no cancel between 1 and 3.5 s.
        run.hide(2f)
        assertTrue(door.isOpen())
        assertTrue(run.between(1f, 3.5f, "I").none { "cancel" in it })
        // A 400 s hide. The run already stands at 3 s (1 s wait plus the 2 s hide), so the reset
        // shows between 403 and 404 s.
        run.hide(400f)
        // The reset closes the door at once; grandpa, living again, may open it next (a door scene).
        val door403 = run.between(403f, 404f, "A").filter { " door_spn: " in it }
        // The door's first animation line in that second must be idle on track 0.
        assertTrue(door403.first().endsWith("play idle (track 0)"), door403.toString())
        // Either the door is shut, or more door lines followed, meaning it was opened again.
        assertTrue(!door.isOpen() || door403.size > 1)
        // Both the cancel and the restart of the wander script must fall within 403–404 s.
        assertTrue(run.between(403f, 404f, "I").any { it.endsWith("grandpa: cancel GrandpaWanderScript") })
        assertTrue(run.between(403f, 404f, "I").any { it.endsWith("grandpa: start GrandpaWanderScript") })
        run.close()
    }

    @Test
    fun `detach then dispose, and a second dispose fails`() {
        val run = start("--seconds", "1")
        run.close()
        // The spine manager passed its check: no deferred failure is thrown.
        Platform.advanceTimeMs(1000.0)
        // Disposing again through run.open() must throw IllegalStateException with exactly this
        // message.
        val e = assertThrows<IllegalStateException> { run.open().dispose() }
        assertEquals("VillageArena is already disposed", e.message)
    }

    @Test
    fun `left alone for ten minutes every actor keeps its own life`() {
        val run = start("--seconds", "600", "--positions", "30")
        val arena = run.arena
        // The failure message is the first E line, or null when there is none.
        assertTrue(run.lines.none { " E " in it }, run.lines.firstOrNull { " E " in it })
        for (name in listOf("chicken1", "grandpa", "grandma", "dog", "cat", "cow", "horse")) {
            // Each named actor must start something in the last two minutes (480–600 s), so none
            // has stalled.
            assertTrue(run.between(480f, 600f, "I").any { it.contains(" $name: start ") }, name)
        }
        assertTrue(run.started("tractor", "TractorScript"))
        // The tractor and the ufo must each still hold a script at the end.
        for (actor in listOf(arena.tractor, arena.ufo)) assertNotNull(actor.script, actor.name)
        // Everyone stays in the village; grandma's life began at the house door.
        val shown = Regex("(\\w+) \\((-?\\d+), (-?\\d+)\\)")
        for (line in run.lines.filter { " P " in it }) {
            for (m in shown.findAll(line)) {
                val (name, x, z) = m.destructured
                // |x| must be under 3000 and z must lie between 0 and 2500 inclusive.
                assertTrue(abs(x.toInt()) < 3000 && z.toInt() in 0..2500, "$name at $x, $z")
            }
        }
    }

    @Test
    fun `the wind bends the tree and plays the season's storm in three tiers`() {
        // Winter, with wind 7, then -12, then 15, one second each. Each step must add the next
        // storm clip, in that order.
        val run = start("--static", "true", "--season", "winter", "--wind", "7", "--wait", "1", "--wind", "-12",
            "--wait", "1", "--wind", "15", "--seconds", "1")
        val storms = run.played("tree_wind").filter { it.startsWith("winter_storm") }
        assertEquals(listOf("winter_storm_snow", "winter_storm_snow2", "winter_storm_snow3"), storms)
        val host = run.open().getHost()
        // Track 1 of the tree's spine state holds the bend, and its alpha is read as the bend
        // amount.
        val bend = run.arena.tree.getSpineObject().getState().getCurrent(1)!!
        // After wind 15 the alpha is -1.
        assertEquals(-1f, bend.alpha)
        host.setWindSpeed(-10f)
        // At -10 the expected alpha is 0.6125 × 100 / 137.8125 ≈ 0.4444.
        assertEquals(0.6125f * 100f / 137.8125f, bend.alpha, 1e-5f)
        // Calm lets the storm loop play out.
        host.setWindSpeed(0f)
        // Track 0 of tree_wind holds the storm. After calm, its entry must not loop and must
        // complete within 3 s.
        val storm = run.arena.treeWind.spine.state.getCurrent(0)!!
        assertFalse(storm.loop)
        run.runFrames(3f)
        assertTrue(storm.isComplete)
        run.close()
        // In the other seasons, wind 15 plays only the top-tier clip. Summer has none, so
        // listOfNotNull gives an empty expected list.
        for ((season, last) in listOf("spring" to "spring_storm_flower3", "autumn" to "autumn_storm_leaf3", "summer" to null)) {
            val other = start("--static", "true", "--season", season, "--wind", "15", "--seconds", "1")
            assertEquals(listOfNotNull(last), other.played("tree_wind").filter { "_storm_" in it }, season)
            other.close()
        }
    }

    @Test
    fun `rain adds the rain overlay once and other weather removes it`() {
        val run = start("--static", "true", "--wait", "1", "--rain", "true", "--seconds", "1")
        val overlays = run.arena.getOverlays()
        assertEquals(listOf("rain"), overlays.getNames())
        // A weather change event with a null delta must not add a second rain overlay.
        run.open().getHost().getModel().getWeather().onChange.dispatch(DeltaEvent(null))
        assertEquals(listOf("rain"), overlays.getNames())
        run.open().getHost().setRain(false)
        assertTrue(overlays.getNames().isEmpty())
        run.close()
    }

    @Test
    fun `the snowman stays for a week after it was built`() {
        // Searched recursively by name, giving null when no snowman exists.
        fun snowman(run: HostRun) = run.arena.getContainer().getChildByNameOrNullRecursive("snowman")
        // Built in winter, then reopened at 6.9, and in a second run at 7.1; the week limit lies
        // between the two.
        val week = start("--season", "winter", "--static", "true", "snowman", "--wait", "20", "--reopen", "6.9", "--seconds", "1")
        assertTrue(snowman(week)!!.isVisible)
        week.close()
        val later = start("--season", "winter", "--static", "true", "snowman", "--wait", "20", "--reopen", "7.1", "--seconds", "1")
        assertNull(snowman(later))
        later.close()
    }

    @Test
    fun `the pond's waves follow the wind and a frozen pond is still`() {
        val run = start("--static", "true", "--wind", "10", "--seconds", "1")
        // The single PondWater part's main sheet; the !! fails the test if there is none.
        val sheet = run.open().parts.filterIsInstance<PondWater>().single().getSurface().getMainSheet()!!
        // Wind 10 gives amplitude 0.004 × 0.03 = 0.00012 and speed 0.55.
        assertEquals(0.004f * 0.03f, sheet.getAmplitude(), 1e-7f)
        assertEquals(0.55f, sheet.getSpeed(), 1e-5f)
        run.open().getHost().setWindSpeed(-12.5f)
        // At -12.5 the amplitude falls to 0.0025 × 0.03 = 0.000075 and the speed rises to 0.5875.
        assertEquals(0.0025f * 0.03f, sheet.getAmplitude(), 1e-7f)
        assertEquals(0.5875f, sheet.getSpeed(), 1e-5f)
        run.open().context.setSeason("winter")
        // A winter pond has zero amplitude.
        assertEquals(0f, sheet.getAmplitude())
        run.close()
    }

    @Test
    fun `the navigation overlay draws the graph while show_nav_graph is on`() {
        val run = start("--static", "true", "--property", "show_nav_graph=true", "--seconds", "1")
        val container = run.arena.getContentContainer()
        val graph = run.arena.getNavGraph()
        fun count(name: String) = container.children.count { it.name == name }
        // There must be one debug_node per graph node, one debug_edge per edge and exactly two
        // markers.
        assertEquals(graph.getNodes().size, count("debug_node"))
        assertEquals(graph.getEdgeCount(), count("debug_edge"))
        assertEquals(2, count("debug_marker"))
        // The first node is kept so the one redrawn later can be compared with it.
        val first = container.children.first { it.name == "debug_node" }
        run.open().setInfoProperty("show_nav_graph", "false")
        assertEquals(0, count("debug_node") + count("debug_edge") + count("debug_marker"))
        run.open().setInfoProperty("show_nav_graph", "true")
        // Turning the property back on must draw new node objects, not reuse the removed ones.
        assertNotSame(first, container.children.first { it.name == "debug_node" })
        run.close()
    }
}
