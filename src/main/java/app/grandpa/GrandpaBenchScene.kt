package app.grandpa

import action.PlayAnimation
import app.renlatec.BenchDog
import village.CharacterId

/**
 * Grandpa on the bench (nav node [BENCH]): he goes there, out of the house first if he is in
 * (with flag bit 1 he is put there), sits down and rests, idling; he calls the dog over once and
 * pets it when it comes. After a while he gets up.
 */
open class GrandpaBenchScene : GrandpaScene("grandpa_bench") {
    private var seated = false
    private var ending = false
    private var rounds = 0

    /**
     * Plays clip [name] of petting the dog.
     */
    inner class PetDogAnimation(name: String) : PlayAnimation(name)

    override fun doPlay() {
        val grandpa = body()
        goTo(BENCH)
        addCallback { grandpa.direction = BENCH_FACING }
        playAnimation("bench/start")
        addCallback { seated = true }
    }

    override fun onEnter() {
        if (!seated) return
        if (BenchDog.tryStart(this, CharacterId.GRANDPA)) return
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

    companion object {
        /** Sitting on the bench grandpa faces right, towards the yard. */
        const val BENCH_FACING = 2

        private const val IDLE_CLIP = "bench/idle"
        private const val MAX_ROUNDS = 20
        private const val CALL_ROUND = 2
    }
}
