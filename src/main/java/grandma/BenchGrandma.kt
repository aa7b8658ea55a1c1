package grandma

import action.PlayAnimation
import app.renlatec.BenchDog
import app.renlatec.BenchSleep
import app.village.move.MoveScript
import family.GrandpaHouse
import interaction.GrandmaCatPlay
import rs.lib.mp.spine.Skeleton
import scene.TwoActorActivity
import village.CharacterId

/**
 * Grandma on the bench (nav node [BENCH_NODE]): she goes there (with flag bit 1 she is put there),
 * sits down and waits, idling, for someone to play a scene with her: the painter, the cat, the
 * dog. She calls the dog over now and then. A nap ([setNap]) is a sleep on the bench, next to
 * grandpa pottering about the house when he is free. Left alone she gets up after a while.
 */
open class BenchGrandma : Scene("bench_grandma") {
    private var seated = false
    private var nap = false
    private var napStarted = false
    private var ending = false
    private var rounds = 0

    /**
     * True once grandma sits on the bench.
     */
    val isSeated: Boolean
        get() = seated && isRunning

    fun setNap(value: Boolean) {
        nap = value
    }

    /**
     * Plays bench clip [name] once.
     */
    inner class Anim(name: String) : PlayAnimation(name)

    /**
     * Plays clip [name] of petting the dog.
     */
    inner class PetDogAnimation(name: String) : PlayAnimation(name)

    /**
     * Grandma's skeleton.
     */
    fun skeleton(): Skeleton = body().spine.skeleton

    override fun doPlay() {
        val grandma = body()
        grandma.isVisible = true
        if (hasFlag(1)) {
            placeAt(BENCH_NODE)
        } else {
            add(MoveScript(BENCH_NODE))
        }
        addCallback { grandma.direction = BENCH_FACING }
        playAnimation("bench/start")
        addCallback { seated = true }
    }

    override fun onEnter() {
        if (!seated) return
        if (nap && !napStarted) {
            napStarted = true
            if (!napBesideGrandpa()) napAlone()
            return
        }
        val catPlay = arena().grandma.currentInteraction() as? GrandmaCatPlay
        if (catPlay != null && catPlay.tryStart(this)) return
        if (BenchDog.tryStart(this, CharacterId.GRANDMA)) return
        if (rounds >= MAX_ROUNDS) {
            if (!ending) {
                ending = true
                playAnimation("bench/end")
                finishScene()
            }
            return
        }
        rounds++
        if (rounds == CALL_ROUND) BenchDog.call(body())
        playAnimation(IDLE_CLIP)
    }

    /**
     * Starts the nap as a scene with grandpa when he is free: he potters about the house while
     * she sleeps.
     */
    private fun napBesideGrandpa(): Boolean {
        val grandpa = arena().grandpa
        if (grandpa.isBusy() || grandpa.hasActivity() || grandpa.isDisposed) return false
        val house = GrandpaHouse()
        grandpa.runAction(house)
        if (!house.isRunning) return false
        BenchSleep(house, this, TwoActorActivity.StartMode.BOTH)
        return true
    }

    private fun napAlone() {
        playAnimation("bench/sleep_start")
        repeat(NAP_LOOPS) { playAnimation("bench/sleep_idle") }
        playAnimation("bench/sleep_finish")
    }

    companion object {
        const val BENCH_NODE = 34

        /** Sitting on the bench grandma faces right, towards the yard. */
        const val BENCH_FACING = 2

        private const val IDLE_CLIP = "bench/idle"

        /** How many idle clips grandma sits through before she gets up. */
        private const val MAX_ROUNDS = 30

        /** The idle clip at which she calls the dog. */
        private const val CALL_ROUND = 3

        private const val NAP_LOOPS = 6
    }
}
