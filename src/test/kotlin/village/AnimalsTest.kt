/*
 * Checks each animal's commands, the cow, horse, dog and cat, plus the ufo scene, through HostRun
 * in static mode. The private command helper starts a quiet run and only then sends the command as
 * a special event. The private runUntil steps by Renderer.STEP_SECONDS and accepts any of several
 * end lines. Assertions then read positions, levels and visibility from the arena's actors, and
 * clip order from played.
 */
package village

import animal.script.Animal
import animal.script.WanderScript
import base.DirectionUtils
import host.HostRun
import levels.VillageLevels.LevelType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import support.arena
import support.ended
import support.offscreen
import support.played
import support.start
import support.started

class AnimalsTest {
    /** The village in static mode, its actors loaded, and [command] given. */
    private fun command(command: String): HostRun {
        // No command goes to start, so the event below reaches an already loaded village. The
        // assert fails the test when specialEvent refuses it.
        val run = start("--static", "true", "--seconds", "0.1")
        assertTrue(run.open().specialEvent(command))
        return run
    }

    /** Runs frames until a line ends with one of [ends], at most [max] seconds; false when none did. */
    private fun runUntil(run: HostRun, max: Float, vararg ends: String): Boolean {
        // Steps one renderer step at a time, so checks made right after see the actor at most one
        // step past the end line. The result is whether budget was left when the loop stopped.
        var left = max
        while (left > 0f && run.lines.none { line -> ends.any { line.endsWith(it) } }) {
            run.runFrames(Renderer.STEP_SECONDS)
            left -= Renderer.STEP_SECONDS
        }
        return left > 0f
    }

    @Test
    fun `cow walks 200 to 400 ahead of where it is placed, then goes on grazing or walking`() {
        val run = command("cow")
        val cow = run.arena.cow
        val x0 = cow.worldX
        // sign turns the x change into distance ahead. For example, x0 100 and x 400 facing sign 1
        // give 300 walked; the same move facing sign -1 gives -300.
        val sign = DirectionUtils.sign(cow.direction)
        assertTrue(cow.isVisible)
        // The walk either ends on its target or is cancelled, and the branch below tells which.
        assertTrue(runUntil(run, 10f, "cow: end GoTargetActivity", "cow: cancel GoTargetActivity"))
        val walked = (cow.worldX - x0) * sign
        if (run.ended("cow", "GoTargetActivity")) {
            // The cow goes on at once (a frame's step at most).
            assertTrue(walked in 197f..403f, "walked $walked")
        } else {
            // The fence (the walk range) stopped the walk at its end.
            assertTrue(walked in 0f..400f, "walked $walked")
            // When the walk is cancelled at the fence, the cow stands exactly at the walk range's
            // end in its facing: range end for a positive sign, range start otherwise.
            assertEquals(if (sign > 0f) cow.getWalkRange().end else cow.getWalkRange().start, cow.worldX, 0.01f)
        }
        run.runFrames(3f)
        // Three seconds later its next step must have begun as either grazing or moving.
        assertTrue(run.started("cow", "CowGraze") || run.started("cow", "MoveScript"))
        run.close()
    }

    @Test
    fun `ufo_cow lifts the cow, puts it down on the back line, and the cow walks off as the ufo leaves`() {
        val run = command("ufo_cow")
        val cow = run.arena.cow
        assertTrue(runUntil(run, 120f, "cow: end CowScript"))
        val scenes = run.played("cow").filter { it.startsWith("scene/abduction/") }
        // The abduction clips must be exactly these four, in this order, with two moo sounds
        // during the scene.
        assertEquals(listOf("lift", "fade", "release", "busted").map { "scene/abduction/$it" }, scenes)
        assertEquals(2, run.lines.count { it.contains("sound core/moo-0") })
        assertTrue(run.ended("ufo", "UfoAbductingScene"))
        // The cow is put down exactly at the back line's depth.
        assertEquals(run.arena.root.backLine().depthZ(), cow.worldZ)
        assertTrue(run.ended("cow", "ExitOffscreenScript"))
        assertTrue(offscreen(run.arena, cow))
        // Five more seconds let the ufo finish its departure and disappear.
        run.runFrames(5f)
        assertTrue(run.ended("ufo", "Departure"))
        assertFalse(run.arena.ufo.isVisible)
        run.close()
    }

    @Test
    fun `horse walks 200 to 400 ahead of where it is placed`() {
        val run = command("horse")
        val horse = run.arena.horse
        val x0 = horse.worldX
        val sign = DirectionUtils.sign(horse.direction)
        assertTrue(runUntil(run, 15f, "horse: end HorseScript"))
        // The 0.1 margins allow for float drift on a walk of 200 to 400.
        assertTrue((horse.worldX - x0) * sign in 199.9f..400.1f)
        // A walk that ends past the end of the horse's level in its facing takes it out of view.
        val past = (horse.worldX - horse.targetX(horse.direction)) * DirectionUtils.sign(horse.direction) > 0f
        assertEquals(!past, horse.isVisible)
        run.close()
    }

    @Test
    fun `horse_run runs, trots or canters along the road out of view`() {
        val run = command("horse_run")
        val horse = run.arena.horse
        // horse_run places the horse on the road's depth straight away.
        assertEquals(run.arena.root.get(LevelType.ROAD).depthZ(), horse.worldZ)
        assertTrue(runUntil(run, 30f, "horse: end HorseScript"))
        // Whichever gait was chosen, it is the last clip the horse played.
        assertTrue(run.played("horse").last() in listOf("run/default", "trot/default", "canter/default"))
        assertTrue(offscreen(run.arena, horse))
        assertFalse(horse.isVisible)
        run.close()
    }

    @Test
    fun `dog and cat come into view and live their own life`() {
        for (name in listOf("dog", "cat")) {
            val run = command(name)
            val animal = if (name == "dog") run.arena.dog else run.arena.cat
            // The command starts the animal's own script at once.
            assertTrue(run.started(name, if (name == "dog") "DogScript" else "CatScript"))
            // Each step of its life is a walk only about half the time; a pose may last 12 s.
            assertTrue(runUntil(run, 180f, "$name: end GoTargetActivity"), name)
            assertTrue("walk/default" in run.played(name), name)
            // After the walk its script is a WanderScript, and its level is one it can live on.
            assertTrue(animal.script is WanderScript, name)
            assertTrue(animal.canLiveOn(animal.levelId), name)
            run.close()
        }
    }

    @Test
    fun `bone - the dog digs in front of the house and shows its find`() {
        val run = command("bone")
        val dog = run.arena.dog
        // The dog is placed 40 behind x 75 in its facing: sign 1 gives 35, sign -1 gives 115.
        assertEquals(75f - DirectionUtils.sign(dog.direction) * 40f, dog.worldX)
        assertTrue(runUntil(run, 15f, "dog: end DigScript"))
        val dig = run.played("dog").filter { it.startsWith("dig/") }
        assertEquals("dig/start", dig.first())
        assertEquals(listOf("dig/found", "dig/show", "dig/end"), dig.takeLast(3))
        // Every clip between start and the last three is dig/loop, and there are 2 to 4 loops. For
        // example, 7 dig clips mean start, 3 loops, found, show and end, and 7 - 4 = 3.
        assertTrue(dig.subList(1, dig.size - 3).all { it == "dig/loop" } && dig.size - 4 in 2..4)
        run.close()
    }

    @Test
    fun `cat_roof - the cat walks onto the bench row to the house corner, jumps on the roof, sits and comes down`() {
        val run = command("cat_roof")
        val cat = run.arena.cat
        assertTrue(runUntil(run, 40f, "cat: end CreatureStepScript"))
        val clips = run.played("cat").filter { it.startsWith("roof/") || it.startsWith("sit/") }
        // Keeping only roof/ and sit/ clips lets walk clips come between them.
        assertEquals(listOf("roof/jump_up", "sit/start", "sit/idle", "sit/end", "roof/jump_down"), clips)
        assertEquals(LevelType.BENCH, cat.levelId)
        // It ends back on the ground of the bench level at x 180, facing direction 2.
        assertEquals(180f, cat.worldX)
        assertEquals(2, cat.direction)
        assertEquals(0f, cat.worldY)
        run.close()
    }

    @Test
    fun `a cat living on another level leaves the view before it goes to the roof`() {
        // The cat command with 6 seconds leaves the cat planted on some level other than the bench
        // before cat_roof is given.
        val run = start("--static", "true", "cat", "--seconds", "6")
        val cat = run.arena.cat
        assertTrue(cat.levelId != LevelType.BENCH && cat.isPlanted)
        assertTrue(run.open().specialEvent("cat_roof"))
        assertTrue(runUntil(run, 90f, "cat: end CreatureStepScript"))
        // It first leaves the view, and only then moves to the bench level and the roof.
        assertTrue(run.ended("cat", "ExitOffscreenScript"))
        assertEquals(LevelType.BENCH, cat.levelId)
        assertTrue("roof/jump_down" in run.played("cat"))
        run.close()
    }

    @Test
    fun `2 - the cat plays by itself in view`() {
        // Command "2" starts the cat's solo play.
        val run = command("2")
        val cat = run.arena.cat
        assertTrue(cat.isVisible && cat.isPlanted)
        assertTrue(runUntil(run, 10f, "cat: end CatScript"))
        val play = run.played("cat").filter { it.startsWith("play/") }
        assertEquals("play/start", play.first())
        assertEquals("play/end", play.last())
        // The clips between play/start and play/end are all play/loop, with 2 to 5 of them.
        assertTrue(play.subList(1, play.size - 1).all { it == "play/loop" } && play.size - 2 in 2..5)
        run.close()
    }

    @Test
    fun `test commands walk each animal both ways, take its poses and play its idle clips (the cow moos)`() {
        for (name in listOf("cow", "horse", "dog", "cat")) {
            val run = command("test_$name")
            val arena = run.arena
            // getValue fails on a missing key, but all four names are in the map.
            val animal: Animal = mapOf("cow" to arena.cow, "horse" to arena.horse, "dog" to arena.dog, "cat" to arena.cat).getValue(name)
            val x0 = animal.worldX
            assertTrue(runUntil(run, 40f, "$name: end TestScript"), name)
            // The walk both ways ends 150 to the left of where it began.
            assertEquals(x0 - 150f, animal.worldX, 0.01f, name)
            val played = run.played(name)
            // The start clip of every pose was played.
            for (pose in animal.poses()) assertTrue(pose.startClip in played, "$name ${pose.startClip}")
            // Filtering the played clips down to the idle ones must give exactly the idle list. So
            // each idle clip played once, in list order.
            assertEquals(animal.idleClips(), played.filter { it in animal.idleClips() }, name)
            if (name == "cow") {
                // The cow's two idle clips each make a moo sound, and the last sound is moo-02.
                assertEquals(listOf("idle/moo_1", "idle/moo_2_big"), animal.idleClips())
                val moos = run.lines.filter { it.contains("sound core/moo-0") }
                assertEquals(2, moos.size)
                assertTrue(moos.last().contains("moo-02"))
            }
            run.close()
        }
    }

    @Test
    fun `tapping the cow cycles its coat brown, red, black`() {
        val run = command("test_cow")
        val cow = run.arena.cow
        val coats = (1..3).map {
            // Three taps at (0, 0), each followed by a read of the coat.
            cow.onTap.dispatch(RsMotionEvent(0f, 0f))
            cow.getSkin()
        }
        assertEquals(listOf("brown", "red", "black"), coats)
        run.close()
    }

    @Test
    fun `after a command or its test the animal goes straight back to its own life`() {
        for ((name, end, life) in listOf(
            Triple("horse_run", "horse: end HorseScript", "horse: start HorseScript"),
            Triple("test_cow", "cow: end TestScript", "cow: start CowWander")
        )) {
            // There is no --static flag, so each animal's own life runs and can take over after
            // the command.
            val run = start(name, "--seconds", "0.1")
            assertTrue(runUntil(run, 40f, end), name)
            val actor = end.substringBefore(":")
            // Skips up to and past the end line, then takes the actor's next " I " line, which
            // must be the start of its own life. The line is null when there is none, and the
            // assert then fails with a null message.
            val next = run.lines.dropWhile { !it.endsWith(end) }.drop(1).firstOrNull { " I $actor: " in it }
            assertTrue(next?.endsWith(life) == true, next)
            run.close()
        }
    }
}
