package move

import rs.core.log
import script.Actor

/**
 * The actor says [phrase]: it is shown for as long as it takes to read, at least [MIN_SECONDS].
 */
class SayAction(private val phrase: String) : Actor() {
    private var shown = 0f
    private val duration = maxOf(MIN_SECONDS, phrase.length * SECONDS_PER_CHAR)

    override fun start() {
        log("${performer?.name}: says \"$phrase\"")
    }

    override fun update2(dt: Float) {
        shown += dt
        if (shown >= duration) finish()
    }

    companion object {
        private const val MIN_SECONDS = 1.5f
        private const val SECONDS_PER_CHAR = 0.06f
    }
}
