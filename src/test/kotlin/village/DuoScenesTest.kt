/*
 * Exercises the two-actor scenes: grandpa with grandma, a person with the dog or cat, two cats,
 * and grandma with the cow. Each test sends commands to a HostRun and reads the log. Most tests
 * wait for one actor's end line with support.runUntil, then check clip order with the local
 * assertPlayedInOrder and that no activity is left behind. Some start one actor's own life, or
 * reach into grandpa by reflection, to stage an overlap between scenes. timeOf reads the time
 * stamp that opens a log line, which lets two actors' clips be compared in time.
 */
package village

import app.grandpa.Grandpa
import app.grandpa.GrandpaSingleAction
import app.renlatec.StickBaseScene
import grandma.BenchGrandma
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import support.arena
import support.command
import support.ended
import support.played
import support.runUntil
import support.start
import support.started

/**
 * The two-actor scenes, each started as a user would: a Village command in static mode (no random
 * life), then frames until the scene is over.
 */
class DuoScenesTest {
    /** Asserts that [actor] played [clips] in this order (others may come between them). */
    private fun HostRun.assertPlayedInOrder(actor: String, vararg clips: String) {
        // from is the index just after the last matched clip, so each clip must be found after the
        // one before it. For example, played [a, b, a, c] with clips a, c finds a at 0 (from 1),
        // then c at 2 in [b, a, c] (from 4).
        var from = 0
        val played = played(actor)
        for (clip in clips) {
            val at = played.subList(from, played.size).indexOf(clip)
            assertTrue(at >= 0, "$actor did not play $clip after ${played.take(from)}")
            from += at + 1
        }
    }

    @Test
    fun `patty cake claps until the threshold and frees both`() {
        val run = command("patty_cake")
        assertTrue(run.runUntil(40f, "grandma: end PersonPartScript"))
        // Whichever consolation variant grandpa played, grandma must have played the same one
        // after the claps.
        val anim = if (run.played("grandpa").contains("patty_cake/consolation")) "consolation" else "consolation2"
        run.assertPlayedInOrder("grandpa", "patty_cake/start", "patty_cake/default", "patty_cake/$anim")
        run.assertPlayedInOrder("grandma", "patty_cake/start", "patty_cake/default", "patty_cake/$anim")
        val arena = run.arena
        // Once the scene is over, neither is attached to the other and neither has an activity.
        assertFalse(arena.grandpa.isAttached(arena.grandma))
        assertFalse(arena.grandpa.hasActivity() || arena.grandma.hasActivity())
        run.close()
    }

    @Test
    fun `photo places grandpa 200 from grandma facing her, shoots her poses and ends with the sweat`() {
        val run = command("photo")
        // Half a second is enough for both to be placed before their gap is measured.
        run.runFrames(0.5f)
        val arena = run.arena
        val gap = arena.grandpa.worldX - arena.grandma.worldX
        // Their x values are 200 apart, within 0.01, on either side.
        assertEquals(200f, Math.abs(gap), 0.01f)
        // Grandma faces grandpa (1 left, 2 right) and he faces her.
        assertEquals(if (gap < 0f) 1 else 2, arena.grandma.direction)
        assertEquals(if (gap < 0f) 2 else 1, arena.grandpa.direction)
        assertTrue(run.runUntil(60f, "grandma: end PersonPartScript"))
        run.assertPlayedInOrder("grandpa", "photo/start", "photo/end", "mini_scene/sweat")
        run.assertPlayedInOrder("grandma", "dance/happy/start", "dance/happy/default", "dance/happy/end")
        assertTrue(run.started("grandpa", "GrandpaPhotoTask") && run.started("grandma", "GrandmaPhotoTask"))
        assertFalse(arena.grandpa.hasActivity() || arena.grandma.hasActivity())
        run.close()

        // A command takes grandpa from the scene: grandma does not wait for his turn for good.
        val taken = command("photo", "--wait", "5", "test_grandpa")
        // In the same start, test_grandpa follows photo after a --wait 5. Grandma's part must
        // still end within 10 s.
        assertTrue(taken.runUntil(10f, "grandma: end PersonPartScript"))
        taken.close()
    }

    @Test
    fun `snowball runs through its sets and both leave the fight`() {
        // Snowball is run in winter.
        val run = command("--season", "winter", "snowball")
        assertTrue(run.runUntil(90f, "grandma: end PersonPartScript"))
        run.assertPlayedInOrder("grandpa", "play_snowballs/invite", "play_snowballs/throw")
        // The closing throw may be any play_snowballs/final variant.
        assertTrue(run.played("grandpa").any { it.startsWith("play_snowballs/final") })
        assertTrue(run.ended("grandpa", "GrandpaSnowballState"))
        val arena = run.arena
        // After the fight neither actor still has snowball active.
        assertFalse(arena.grandpa.isActivityActive("snowball") || arena.grandma.isActivityActive("snowball"))
        run.close()
    }

    @Test
    fun `dog play throws the stick until the round is done, and grandpa's bucket walk then still opens the door`() {
        val run = command("dog_play")
        assertTrue(run.runUntil(90f, "dog: end DogScript"))
        run.assertPlayedInOrder("grandpa", "dog/stick_play/pickup_stick")
        assertTrue(run.played("dog").any { it.startsWith("grandpa/stick_play/") })
        assertTrue(run.ended("grandpa", "PersonPartScript"))
        // The stick does not take the door's place: grandpa going home still opens the door.
        assertTrue(run.open().specialEvent("bucket"))
        assertTrue(run.runUntil(60f, "grandpa: end WellScript"))
        // The message lists the door's clips when open_home_in_well is missing.
        assertTrue("open_home_in_well" in run.played("door_spn"), run.played("door_spn").toString())
        run.close()
    }

    @Test
    fun `cat fight plays out, the cats run off and the fight sound stops`() {
        val run = command("cat_fight")
        // Waits for the fight sound to stop rather than for an actor's end line.
        assertTrue(run.runUntil(40f, "sound village/cat_fight.ogg stop"))
        run.assertPlayedInOrder("cat", "scene/cats_fight/start", "scene/cats_fight/loop")
        assertTrue(run.played("cat").any { it.startsWith("scene/cats_fight/win_") })
        // The second cat runs off with a GoTargetActivity.
        assertTrue(run.started("cat2", "GoTargetActivity"))
        run.close()
    }

    @Test
    fun `knitting that starts while the cat fight waits for the second cat leaves the cat to the fight`() {
        val run = command("cat_fight", "1")
        // Up to the end of the fight's start clip, the cat never began clew/start.
        assertTrue(run.runUntil(20f, "cat: end PlayAnimation scene/cats_fight/start"))
        assertFalse(run.played("cat").contains("clew/start"))
        run.close()
    }

    @Test
    fun `mona - grandpa paints grandma on the bench, artist paints alone`() {
        val run = command("mona")
        // Grandpa's Painter must end within 60 s, and after that grandma's Done within 10 more.
        assertTrue(run.runUntil(60f, "grandpa: end Painter") && run.runUntil(10f, "grandma: end Done"))
        run.assertPlayedInOrder("grandpa", "artist/monalisa/start", "artist/monalisa/stroke_6", "artist/monalisa/finish")
        // Grandma reacts at least twice during the painting.
        run.assertPlayedInOrder("grandma", "monalisa/start", "monalisa/reaction", "monalisa/reaction")
        run.close()
        val alone = command("artist")
        assertTrue(alone.runUntil(60f, "grandpa: end Painter"))
        alone.assertPlayedInOrder("grandpa", "artist/monalisa/start", "artist/monalisa/finish")
        // Painting alone, grandma plays no monalisa/ clip.
        assertTrue(alone.played("grandma").none { it.startsWith("monalisa/") })
        alone.close()

        // Given from the start with grandpa's life on, it goes before his first pick, and he comes out.
        val first = start("--season", "winter", "artist", "--seconds", "2")
        // Takes grandpa's first started step; the last word of that line must be Painter.
        assertEquals("Painter", first.lines.first { it.contains(" grandpa: start ") }.substringAfterLast(' '))
        first.assertPlayedInOrder("grandpa", "home/home_out", "walk/default")
        assertTrue(first.lines.none { it.contains(" E ") })
        first.close()

        // Given while grandpa shakes his fist at the door, it brings him out through the door.
        val door = command("--season", "summer")
        // Grandpa runs the single action 0 directly, and 0.2 s lets it get under way before the
        // artist event arrives.
        door.arena.grandpa.runAction(GrandpaSingleAction(0))
        door.runFrames(0.2f)
        assertTrue(door.open().specialEvent("artist"))
        door.runFrames(3f)
        door.assertPlayedInOrder("grandpa", "mini_scene/shake_ones_fist", "home/home_out", "walk/default")
        assertTrue(door.lines.none { it.contains(" E ") })
        door.close()
    }

    @Test
    fun `grandma pets the cat once on the bench`() {
        val run = command("grandma_cat_play")
        assertTrue(run.runUntil(30f, "cat: end CatScript"))
        // The cat is petted exactly twice, between start and end.
        run.assertPlayedInOrder("cat", "grandma/pet/call_cat", "grandma/pet/start", "grandma/pet/pet_cat", "grandma/pet/pet_cat", "grandma/pet/end")
        run.assertPlayedInOrder("grandma", "cat/pet/call", "cat/pet/start", "cat/pet/end")
        run.runFrames(20f)
        // After 20 more seconds, CatPetScene has started only once.
        assertEquals(1, run.lines.count { it.endsWith("cat: start CatPetScene") })
        run.close()
    }

    @Test
    fun `clew and 1 - the cat plays with the clew while grandma knits, who stops after the part's time`() {
        // Both commands must give the same clew play and knitting.
        for (cmd in listOf("clew", "1")) {
            val run = command(cmd)
            assertTrue(run.runUntil(30f, "cat: end ClewPlay"), cmd)
            run.assertPlayedInOrder("cat", "clew/start", "clew/play", "clew/end")
            run.assertPlayedInOrder("grandma", "bench/start", "bench/knitting/start", "bench/knitting/default")
            // Grandma's part ends within 70 further seconds, once its time is up.
            assertTrue(run.runUntil(70f, "grandma: end PersonPartScript"), cmd)
            run.close()
        }
    }

    @Test
    fun `fish - the cat comes while grandpa dozes and is caught`() {
        val run = command("fish")
        assertTrue(run.runUntil(40f, "cat: end FishingCat"))
        // Grandpa dozes off, wakes, then catches the cat.
        run.assertPlayedInOrder("grandpa", "fishing_sleep", "fishing_sleep_end", "fishing_cat_busted")
        run.assertPlayedInOrder("cat", "grandpa/fisher/fishing_busted", "sit/start")
        assertTrue(run.runUntil(40f, "grandpa: end FishingScript"))
        run.close()
    }

    @Test
    fun `swings - both swing and get off`() {
        val run = command("swings")
        assertTrue(run.runUntil(30f, "grandpa: end PersonPartScript"))
        run.assertPlayedInOrder("grandpa", "swing/start", "swing/default", "swing/end")
        run.assertPlayedInOrder("grandma", "swing/start", "swing/default", "swing/end")
        run.close()
    }

    @Test
    fun `grandma's nap on the bench - she sleeps while grandpa potters about the house`() {
        val run = command()
        // With no command, the nap is started straight on grandma with setNap(true).
        run.arena.grandma.runAction(BenchGrandma().also { it.setNap(true) })
        assertTrue(run.runUntil(60f, "grandma: end BenchGrandma"))
        run.assertPlayedInOrder("grandma", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish")
        // Grandpa is pottering about the house while she naps, and that step ends within 30 s.
        assertTrue(run.started("grandpa", "GrandpaHouse"))
        assertTrue(run.runUntil(30f, "grandpa: end GrandpaHouse"))
        run.close()
    }

    @Test
    fun `a nap that starts during the cart ride leaves grandpa on the cart`() {
        val run = command("cart")
        // The horse waiting on its script marks the ride as under way. Only then does the nap
        // start, with flags 1u.
        assertTrue(run.runUntil(30f, "horse: start WaitForScript"))
        run.arena.grandma.runAction(BenchGrandma().also { it.setNap(true); it.setFlags(1u) })
        assertTrue(run.runUntil(30f, "grandpa: start ExitAction"))
        run.assertPlayedInOrder("grandpa", "cart/get_in")
        run.assertPlayedInOrder("grandma", "bench/sleep_start")
        // Grandpa gets in the cart and never starts GrandpaHouse.
        assertFalse(run.started("grandpa", "GrandpaHouse"))
        run.close()
    }

    @Test
    fun `the dog comes to grandma on the bench and is petted`() {
        val run = command("dog")
        // A plain BenchGrandma with no nap. The dog's MoveAction after the petting marks the scene
        // as over.
        run.arena.grandma.runAction(BenchGrandma())
        assertTrue(run.runUntil(60f, "dog: start MoveAction"))
        run.assertPlayedInOrder("grandma", "bench/pet_dog")
        run.assertPlayedInOrder("dog", "lie/petting_grandma", "idle/lie_default")
        run.close()
    }

    /** The time of the first line ending with [end]. */
    private fun HostRun.timeOf(end: String): Float = lines.first { it.endsWith(end) }.trim().substringBefore(' ').toFloat()

    @Test
    fun `sausage and sugar - the two sides meet, grandpa hands the food over with the dog there and the dog eats it`() {
        for (food in listOf("sausage", "sugar")) {
            val run = command(food)
            // Both foods run the same checks on a fresh run.
            assertTrue(run.runUntil(30f, "dog: end PlayAnimation eat/default"), food)
            // Once the dog has eaten, grandpa's join task must be cancelled within 5 s.
            assertTrue(run.runUntil(5f, "grandpa: cancel GrandpaJoinTask"), food)
            run.assertPlayedInOrder("grandpa", "dog/feed")
            run.assertPlayedInOrder("dog", "grandpa/feed", "eat/default")
            assertFalse(run.arena.grandpa.hasActivity(), food)
            val handed = run.timeOf("grandpa: play dog/feed (track 0)")
            // Both feed clips start within 0.05 s of each other, by their log time stamps.
            assertEquals(handed, run.timeOf("dog: play grandpa/feed (track 0)"), 0.05f, food)
            // The dog starts eating no later than grandpa's join task is cancelled.
            assertTrue(run.timeOf("dog: play eat/default (track 0)") <= run.timeOf("grandpa: cancel GrandpaJoinTask"), food)
            run.close()
        }
    }

    @Test
    fun `patty cake given while grandma knits starts once her knitting is over`() {
        // Only grandma lives her own life, so that no random scene takes grandpa first.
        val run = command()
        run.arena.grandma.startRandomActivity()
        // Command "1" starts grandma's knitting. Patty cake comes 5 s later, while she is still at
        // it.
        assertTrue(run.open().specialEvent("1"))
        run.runFrames(5f)
        assertTrue(run.open().specialEvent("patty_cake"))
        // Up to 100 s allows for the whole knitting to finish before the clapping starts.
        assertTrue(run.runUntil(100f, "grandpa: start ClapAnimation clap"))
        // The knitting clip comes before her patty cake clips.
        run.assertPlayedInOrder("grandma", "bench/knitting/start", "patty_cake/start", "patty_cake/default")
        run.assertPlayedInOrder("grandpa", "patty_cake/start", "patty_cake/default")
        run.close()
    }

    @Test
    fun `the cat called off the roof by grandma's knitting comes to her on the ground`() {
        val run = command("cat_roof")
        val cat = run.arena.cat
        // Runs half-second steps until the cat leaves the ground, for at most 60 s. Then it must
        // be on the roof at y 250.
        var left = 60f
        while (left > 0f && cat.worldY == 0f) {
            run.runFrames(0.5f)
            left -= 0.5f
        }
        assertEquals(250f, cat.worldY)
        // Command "1" is sent while the cat sits on the roof.
        assertTrue(run.open().specialEvent("1"))
        assertTrue(run.runUntil(30f, "cat: start ClewPlay"))
        // It comes down without the roof/jump_down clip, and it is back at y 0.
        assertFalse("roof/jump_down" in run.played("cat"))
        assertEquals(0f, cat.worldY)
        run.close()
    }

    @Test
    fun `milk - the cow walks to the milking place and grandma milks it, every time`() {
        // Eight fresh runs, each of which must end in exactly one milking.
        repeat(8) {
            // Only the cow lives its own life, so that no random scene takes grandma first.
            val run = command("--season", "autumn")
            // Autumn season, with only the cow's life started.
            run.arena.cow.startRandomActivity()
            assertTrue(run.open().specialEvent("milk"))
            assertTrue(run.runUntil(40f, "grandma: play milk/default (track 0)"), "run $it")
            // Milked once, the cow goes back to its wander, not to the milking place.
            run.runFrames(200f)
            // Two hundred more seconds give the cow time to start a second milking, which must not
            // happen.
            assertEquals(1, run.lines.count { line -> line.endsWith("cow: start CowMilking") }, "run $it")
            run.close()
        }
        // A cow the cow command took out of the backyard refuses the milking.
        val away = command("cow", "--wait", "3", "milk")
        // Grandma's Milking ends, and the cow never starts CowMilking.
        assertTrue(away.ended("grandma", "Milking") && !away.started("cow", "CowMilking"))
        away.close()
    }

    @Test
    fun `dog play - grandpa stands at the chosen spot, the kept dog goes on when his side ends`() {
        // Non-static start with dog_play. Grandpa's private interaction field is read by
        // reflection as a StickBaseScene, and its isBlocked is set.
        val run = start("dog_play", "--seconds", "0.1")
        val scene = Grandpa::class.java.getDeclaredField("interaction").also { it.isAccessible = true }
            .get(run.arena.grandpa) as StickBaseScene
        scene.isBlocked = true
        assertTrue(run.runUntil(40f, "dog: start StickDogStartScript"))
        // When the dog's start script begins, grandpa stands within 1 unit of the scene's x.
        assertEquals(scene.getWorldX(), run.arena.grandpa.worldX, 1f)
        assertTrue(run.runUntil(90f, "grandpa: end GrandpaJoinTask"))
        assertTrue(run.runUntil(15f, "dog: end DogScript"))
        run.runFrames(1f)
        // The dog's last DogScript line is a start, so its script has begun again after ending.
        assertEquals("dog: start DogScript", run.lines.last { it.contains("dog: ") && it.contains("DogScript") }.substringAfter(" I "))
        run.close()
    }
}
