package grandfather

import action.AnimAction
import app.grandpa.GrandpaAction

/**
 * Grandpa on the bench: he sits down and, by [variant], rests (0), plays the guitar (1) or the
 * balalayka (2), reads his book (3) or naps (4), gets up and goes home.
 */
open class BenchActivityScript(private val variant: Int) : GrandpaAction("grandpa_bench") {
    override fun doStart() {
        goTo(BENCH)
        addAction(AnimAction("bench/start"))
        playLoop(FOLDERS[variant])
        addAction(AnimAction("bench/end"))
        goHome()
    }

    private companion object {
        val FOLDERS = arrayOf("bench/rest", "bench/guitar", "bench/balalayka", "bench/book", "bench/sleep")
    }
}
