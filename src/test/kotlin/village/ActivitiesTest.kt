/*
 * Drives grandpa's and grandma's solo activities through a HostRun built by the support helpers,
 * then checks the log lines each one leaves. Each test starts a run, waits with runUntil for a
 * line that marks the end, and checks clip order with playedInOrder, steps with started or ended,
 * or an actor's final position. It closes the run at the end.
 */
package village

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import support.arena
import support.command
import support.ended
import support.played
import support.playedInOrder
import support.runUntil
import support.start
import support.started

/**
 * Grandpa's and grandma's other activities, each started from the start as a user would (static
 * mode: no random life), run until the activity is over.
 */
class ActivitiesTest {
    @ParameterizedTest
    @CsvSource(
        "summer, sunbathe, SunbatheScript, sunbathe",
        "summer, guitar, BenchActivityScript, bench/guitar",
        "summer, scythe, ScytheScript, scythe",
        "summer, tamburin, TamburinScript, tamburin",
        "summer, axe, AxeScript, axe",
        "summer, cup, CupScript, cup",
        "summer, duck, DuckScript, duck",
        "summer, kite, KiteScript, kite",
        "summer, swim, SwimScript, swim",
        "summer, yoga, ExerciseScript, yoga",
        "summer, spade, SpadeScript, spade",
        "summer, mushroom, MushroomScript, mushroom",
        "winter, skating, SkatingScript, skating"
    )
    /**
     * Each CSV row gives the season, the command, the script whose "end" line marks the finish,
     * and the clip folder. For example, the guitar row waits for "end BenchActivityScript" and
     * expects bench/start, bench/default and bench/end, then home/home_in_45.
     */
    fun `grandpa goes to his place, plays the activity and goes home`(season: String, name: String, script: String, folder: String) {
        val run = command("--season", season, name)
        assertTrue(run.runUntil(90f, "end $script"), name)
        assertTrue(run.playedInOrder("grandpa", "$folder/start", "$folder/default", "$folder/end", "home/home_in_45"), name)
        // Once he has gone home, grandpa must be invisible. No log line may carry the " E " level
        // tag.
        assertFalse(run.arena.grandpa.isVisible)
        assertFalse(run.lines.any { it.contains(" E ") }, name)
        run.close()
    }

    @Test
    fun `skating is refused outside winter`() {
        val run = command("--season", "summer", "skating")
        // command gives only 0.1 s after the arguments. The skating script has therefore already
        // ended within that time, without playing any skating/ clip.
        assertTrue(run.ended("grandpa", "SkatingScript"))
        assertTrue(run.played("grandpa").none { it.startsWith("skating/") })
        run.close()
    }

    @Test
    fun `grandma does her yoga poses at the tree`() {
        val run = command("grandma_yoga")
        assertTrue(run.runUntil(20f, "end GrandmaYogaScript"))
        assertTrue(run.playedInOrder("grandma", "yoga/start", "yoga/pose_1", "yoga/pose_2", "yoga/pose_3", "yoga/end"))
        // Her poses end near x -470, within 1 unit.
        assertEquals(-470f, run.arena.grandma.worldX, 1f)
        run.close()
    }

    @Test
    fun `grandma picks her activities one after another`() {
        val run = command("grandma")
        // Passes either when GrandmaScript ends within 120 s, or when more than three grandma
        // steps have ended, since her picks keep following one another.
        assertTrue(run.runUntil(120f, "end GrandmaScript") || run.lines.count { it.contains("grandma: end ") } > 3)
        assertTrue(run.started("grandma", "GrandmaScript"))
        assertTrue(run.played("grandma").any { it.startsWith("bench/") || it.startsWith("yoga/") })
        run.close()
    }

    @Test
    fun `grandma goes to milk the cow and waits for it`() {
        val run = start("milk", "--seconds", "0.1")
        // A visit grandpa's life starts first holds her (up to half a minute) before she goes.
        assertTrue(run.runUntil(120f, "end Milking"))
        // The milking also started the cow's wander.
        assertTrue(run.started("cow", "CowWander"))
        // Her milking place: left of the cow's (x 0), at the backyard's depth.
        val grandma = run.arena.grandma
        assertEquals(-110f, grandma.worldX, 10f)
        assertEquals(run.arena.cow.root.get(levels.VillageLevels.LevelType.BACKYARD).depthZ(), grandma.worldZ, 10f)
        run.close()
    }

    @ParameterizedTest
    @CsvSource("test_grandpa, grandpa, mini_scene/stretch", "test_grandma, grandma, bench/end")
    fun `test commands play the basic clips at the bench`(name: String, actor: String, last: String) {
        val run = command(name)
        // The test commands log "test done" for the actor when they finish, and the run waits for
        // that line.
        assertTrue(run.runUntil(20f, "$actor: test done"))
        assertTrue(run.playedInOrder(actor, "idle/default", "walk/default", "walk/turn", last))
        run.close()
    }

    @ParameterizedTest
    @CsvSource("swings, grandpa: end PersonPartScript, grandpa: end IdleWait", "test_grandma, grandma: test done, grandma: start GrandmaScript")
    fun `after swings and the test grandpa and grandma go back to their own life`(name: String, end: String, life: String) {
        // Only this actor lives its own life, so that no random scene takes the other first.
        val run = command()
        if (end.startsWith("grandpa")) run.arena.grandpa.startRandomActivity() else run.arena.grandma.startRandomActivity()
        // specialEvent returns whether the command was accepted. The command is given here to an
        // actor that is already living its own life.
        assertTrue(run.open().specialEvent(name))
        assertTrue(run.runUntil(30f, end))
        // Ten more seconds give the actor time to go back to its life after the end line.
        run.runFrames(10f)
        // dropWhile keeps the lines from the first end line onward, so the life line must come
        // after that end.
        assertTrue(run.lines.dropWhile { !it.endsWith(end) }.any { it.endsWith(life) })
        run.close()
    }
}
