/*
 * Runs each of grandpa's scenes through `command` and checks the log that run writes: which clips
 * each actor played and in what order, which scripts started, ended or were cancelled, and where
 * grandpa stands at the end. Each test builds its own run and steps simulated time with
 * `runFrames` or with `runUntil`, which is given a limit in seconds and a marker text. It then
 * reads `lines`, `played` and `arena` and closes the run. A few tests close one run and build a
 * second. Every log line begins with a time token, which `time` reads to measure how long a step
 * took.
 */
package village

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.arena
import support.command
import support.ended
import support.played
import support.playedInOrder
import support.runUntil
import support.started
import kotlin.math.abs

/**
 * Grandpa's scenes, each started from the start as a user would (static mode: no random life),
 * run until the scene is over.
 */
class GrandpaScenesTest {
    /**
     * Reads the leading token of a trimmed log line as seconds, so a line starting "31.5 I ..."
     * gives 31.5. A line whose first token is not a number throws NumberFormatException.
     */
    private fun time(line: String): Float = line.trim().substringBefore(' ').toFloat()

    @Test
    fun `ski passes run from edge to edge and the scene is refused outside winter`() {
        val run = command("--season", "winter", "ski")
        // Steps at most 240 half-second frames (120 s) and stops stepping once any line contains
        // "end moveSki". The remaining iterations do nothing, so the loop is bounded even if no
        // pass ever ends.
        repeat(240) { if (run.lines.none { it.contains("end moveSki") }) run.runFrames(0.5f) }
        // The first pass takes its time to reach the far edge; the next one starts from there.
        val pass = run.lines.first { it.contains("end moveSki") }
        // Measured from the first logged line, so more than 20 s must pass between the start of
        // the run and the first finished pass.
        assertTrue(time(pass) - time(run.lines.first()) > 20f, pass)
        // The target of each pass is the number between "=" and ")" in its start line. A line
        // ending "=-1350.0)" gives -1350.0.
        val targets = run.lines.filter { it.contains("start moveSki") }.map { it.substringAfter("=").substringBefore(")").toFloat() }
        // Exactly two passes must have started by then: the first, and the one that begins where
        // the first ended.
        assertEquals(2, targets.size)
        // A negative product puts the two targets on opposite sides of x = 0, for example 1200 ×
        // -1200 < 0. Two targets on the same side fail.
        assertTrue(targets[0] * targets[1] < 0f, targets.toString())
        // Every grandpa clip must be a ski clip or the default idle, so no other clip may appear
        // during the scene.
        assertTrue(run.played("grandpa").all { it.startsWith("ski/") || it == "idle/default" })
        run.close()

        val summer = command("--season", "summer", "ski")
        // Outside winter the command still logs an end for GrandpaSki, and grandpa plays nothing
        // but the default idle.
        assertTrue(summer.ended("grandpa", "GrandpaSki"))
        assertEquals(listOf("idle/default"), summer.played("grandpa"))
        summer.close()
    }

    @Test
    fun `snowman is built part by part and grandpa goes home`() {
        val run = command("--season", "winter", "snowman")
        assertTrue(run.runUntil(40f, "end GrandpaSnowmanScene"))
        // The snowman's clips are matched without a folder prefix, while grandpa's below carry
        // "snowman/".
        assertTrue(run.playedInOrder("snowman", "part_1", "part_2", "part_3"))
        assertTrue(run.playedInOrder("grandpa", "snowman/part_1", "snowman/part_2", "snowman/part_3", "home/home_in_45"))
        // After going home through home/home_in_45, grandpa must no longer be visible.
        assertFalse(run.arena.grandpa.isVisible)
        run.close()
    }

    @Test
    fun `pullups hang grandpa on the branch and let him go`() {
        val run = command("pullups")
        assertTrue(run.runUntil(40f, "end GrandpaPullupsScene"))
        // The fail clip sits between the hanging loop and the end, so a failed pull-up is part of
        // the expected sequence.
        assertTrue(run.playedInOrder("grandpa", "pull_up/start", "pull_up/default", "pull_up/fail", "pull_up/end"))
        assertTrue(run.playedInOrder("tree", "pull_up/start", "pull_up/end"))
        val grandpa = run.arena.grandpa
        // Letting go means he is shown again and has no parent actor, so he is not left attached.
        assertTrue(grandpa.isVisible && !grandpa.hasParentActor())
        // He must end at x = -470 within 1 unit, the same spot the tree test checks.
        assertEquals(-470f, grandpa.worldX, 1f)
        run.close()
    }

    @Test
    fun `tree is kicked and shaken at the tree`() {
        val run = command("--season", "winter", "tree")
        assertTrue(run.runUntil(60f, "end GrandpaAppleTreeScene"))
        // In winter he leaves the house, kicks the winter tree, shakes the apple tree and ends
        // with the mega shake, in that order.
        assertTrue(run.playedInOrder("grandpa", "home/home_out", "tree/kick_winter_tree", "tree/shake_apple_tree", "tree/shake_winter_tree_mega"))
        // The tree actor must play kick_apple_tree at some point in the run; its position among
        // the tree's clips is not checked.
        assertTrue(run.played("tree").contains("kick_apple_tree"))
        assertEquals(-470f, run.arena.grandpa.worldX, 1f)
        run.close()
    }

    @Test
    fun `bucket fetches water at the well and carries it home`() {
        // Cut off on his way out for the axe, grandpa stands; his first walk turns from there.
        val run = command("axe", "--wait", "0.5", "bucket")
        // Checked before any frame is stepped. home_out comes first, then idle/0 where the wait
        // cut him off, then walk/turn as the bucket walk begins.
        assertTrue(run.playedInOrder("grandpa", "home/home_out", "idle/0", "walk/turn"))
        assertTrue(run.runUntil(60f, "end WellScript"))
        assertTrue(run.playedInOrder("grandpa", "well/walk_empty_bucket", "well/take_water2", "well/walk_full_bucket", "well/home_in_45"))
        // The well's spine actor must play animation2 during the fetch.
        assertTrue(run.played("well_spn").contains("animation2"))
        // Any "not spawned" text in the log fails the test, whichever actor it names.
        assertTrue(run.lines.none { it.contains("not spawned") })
        run.close()
    }

    @Test
    fun `sleigh crosses the road with the pig on the sled and leaves`() {
        val run = command("--season", "winter", "sleigh")
        assertTrue(run.runUntil(60f, "end PigSleddingScript"))
        // Matched on the line ending, so the text after the time and kind tokens must be exactly
        // "grandpa: slot sled holds pig".
        assertTrue(run.lines.any { it.endsWith(" grandpa: slot sled holds pig") })
        assertTrue(run.played("grandpa").contains("sled/walk"))
        // The pig sits idle on the sled, waves, and returns to idle.
        assertTrue(run.playedInOrder("pig", "sled/idle", "sled/wave", "sled/idle"))
        // An |x| above 1300 on either side counts as having left, whichever way the sleigh went.
        assertTrue(abs(run.arena.grandpa.worldX) > 1300f)
        run.close()
    }

    @Test
    fun `pig chase runs to the far edge and ends walking again`() {
        val run = command("pig_chase")
        assertTrue(run.runUntil(40f, "end PigPursuitScript"))
        val grandpa = run.arena.grandpa
        // Grandpa must stand within 150 units of the edge on the side he faces at the end.
        assertEquals(grandpa.edgeX(grandpa.direction), grandpa.worldX, 150f)
        assertEquals("walk", grandpa.baseAnimationName)
        // The pig must not be shown once the chase is over.
        assertFalse(run.arena.pig.isShown)
        run.close()
    }

    @Test
    fun `turns play the reversed turn clips then the plain ones`() {
        val run = command("turns")
        // The turns command runs until a Wait step ends.
        assertTrue(run.runUntil(40f, "end Wait"))
        // The three reversed clips must all come before the three plain ones.
        assertTrue(run.playedInOrder("grandpa", "walk/turn_from", "walk/0_to_from_45", "walk/from_45_to_0",
            "walk/turn", "walk/0_to_45", "walk/45_to_0"))
        run.close()
    }

    @Test
    fun `grandpa picks his activities one after another`() {
        // A pick runs a script of the pool (the wander scene may last all day), a scene with the
        // others (a visit, a task, the pig) or a rest; once it is over he picks again.
        val run = command("grandpa")
        // Sixty seconds in one call with no end marker, so the checks cover whatever started
        // within that minute.
        run.runFrames(60f)
        // The script name is the last word of each " grandpa: start " line.
        val started = run.lines.filter { it.contains(" grandpa: start ") }.map { it.substringAfterLast(' ') }
        assertEquals("GrandpaWanderScript", started.first())
        assertTrue(started.any { it != "GrandpaWanderScript" }, started.toString())
        // If the wander script ended within the minute, it must have been picked again (more than
        // one start). If it is still running, the count is not checked.
        if (run.ended("grandpa", "GrandpaWanderScript")) assertTrue(started.count { it == "GrandpaWanderScript" } > 1)
        // No line may be of kind E; the spaces on both sides keep an "E" inside a name from
        // matching.
        assertTrue(run.lines.none { it.contains(" E ") })
        run.close()
    }

    @Test
    fun `ufo takes grandpa up and puts him back`() {
        val run = command("ufo_grandpa")
        // The abduction shows in the log as the wander script being cancelled.
        assertTrue(run.runUntil(30f, "cancel GrandpaWanderScript"))
        // After being put back, grandpa scratches his head and then plays the nevermind reaction.
        assertTrue(run.playedInOrder("grandpa", "ufo/default", "mini_scene/scratch_head", "reaction/nevermind"))
        assertTrue(run.ended("ufo", "UfoAbductingScene"))
        run.close()
    }

    @Test
    fun `cart takes grandpa out of the house onto the cart`() {
        val run = command("cart")
        assertTrue(run.runUntil(60f, "end GrandpaWanderScript"))
        assertTrue(run.ended("horse", "CartScript"))
        // He must leave the house before getting onto the cart, and ExitAction must have started
        // for him.
        assertTrue(run.playedInOrder("grandpa", "home/home_out", "cart/get_in"))
        assertTrue(run.started("grandpa", "ExitAction"))
        run.close()

        // Closed while the cart is still on its way: the cancelled cart brings no ride.
        val early = command("cart", "--wait", "3")
        // The run is closed right after the 3 s wait, and `started` is then read from the lines
        // already logged.
        early.close()
        assertFalse(early.started("grandpa", "GrandpaWanderScript"))
    }

    @Test
    fun `turns bring grandpa to node 11 on each round, inside the village`() {
        val run = command("turns")
        val grandpa = run.arena.grandpa
        var rounds = 0
        var there = false
        // Seventy half-second frames, 35 s in all. After every frame, z must stay above 1000.
        repeat(70) {
            run.runFrames(0.5f)
            assertTrue(grandpa.worldZ > 1000f, "${grandpa.worldX}, ${grandpa.worldZ}")
            // Node 11 is the box of 5 units around x = 218.7, z = 1500.
            val atNode = abs(grandpa.worldX - 218.7f) < 5f && abs(grandpa.worldZ - 1500f) < 5f
            // Arrivals are counted, not frames. A round counts on the first frame inside the box
            // after a frame outside it, so standing there for several frames counts once.
            if (atNode && !there) rounds++
            there = atNode
        }
        // Exactly two arrivals must happen in the 35 s.
        assertEquals(2, rounds)
        run.close()
    }

    @Test
    fun `cart drives out of view with grandpa on it`() {
        // With the horse's own life on: it stands with the cart until grandpa is on it.
        val run = command("--season", "summer")
        val grandpa = run.arena.grandpa
        val horse = run.arena.horse
        // The horse gets its own random activity before the cart event.
        horse.startRandomActivity()
        // The cart event must be accepted (true) on the open landscape.
        assertTrue(run.open().specialEvent("cart"))
        assertTrue(run.runUntil(60f, "grandpa: start WaitForScript"))
        // dropWhile keeps the "horse: end CartScript" line itself, so the search below finds the
        // horse's next start after it.
        val afterCart = run.lines.dropWhile { !it.endsWith("horse: end CartScript") }
        assertTrue(afterCart.first { it.contains(" horse: start ") }.endsWith("horse: start WaitForScript"))
        // While waiting, grandpa rides the cart: he has a parent actor and is hidden.
        assertTrue(grandpa.hasParentActor() && !grandpa.isVisible)
        assertTrue(run.runUntil(30f, "grandpa: end WaitForScript"))
        run.runFrames(0.1f)
        val edge = horse.edgeWorldX(horse.direction, horse.worldZ)
        // For direction 2 the horse must be past its edge towards larger x, and for any other
        // direction towards smaller x. For example, direction 2, x 1600 and edge 1500 give 100 >
        // 0.
        assertTrue((horse.worldX - edge) * (if (horse.direction == 2) 1 else -1) > 0f, "${horse.worldX} $edge")
        // Once the cart is out of view, grandpa has neither a parent actor nor visibility.
        assertFalse(grandpa.hasParentActor() || grandpa.isVisible)
        run.close()
    }

    @Test
    fun `tree is back to idle after the scene`() {
        val run = command("--season", "summer", "tree")
        assertTrue(run.runUntil(90f, "end GrandpaAppleTreeScene"))
        // Two more seconds after the scene ends, and then the tree's last clip must be plain idle.
        run.runFrames(2f)
        assertEquals("idle", run.played("tree").last())
        run.close()
    }
}
