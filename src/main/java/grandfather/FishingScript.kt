package grandfather

import action.AnimAction
import app.grandpa.GrandpaAction

/**
 * Grandpa goes fishing at the pond: he casts, fishes a while and dozes off over his rod. He
 * sleeps one clip at a time, holding the activity [SLEEP_ACTIVITY], so that a scene can take
 * his script over while he sleeps: the cat, sent as he dozes off, comes to steal his catch
 * (app.renlatec.FishingBust).
 * Left alone he wakes up, reels in and goes home.
 *
 * [clips]: casting, fishing, falling asleep, sleeping, waking up, reeling in.
 */
open class FishingScript(private val clips: Array<String> = SUMMER_CLIPS) : GrandpaAction("grandpa_fishing") {
    private var sleepCycles = 0

    override fun doStart() {
        goTo(POND)
        addAction(AnimAction(clips[0]))
        repeat(dice().nextInt(3, 7)) { addAction(AnimAction(clips[1])) }
        addAction(AnimAction(clips[2]))
        addCallback {
            grandpa.startActivity(SLEEP_ACTIVITY)
            catwander.FishingCat.send(arena().cat)
        }
        sleepCycles = dice().nextInt(10, 21)
    }

    /**
     * Queues the next sleep clip; after the last one, the waking up and the way home.
     */
    override fun onUpdate() {
        if (sleepCycles <= 0) return
        sleepCycles--
        if (sleepCycles > 0) {
            addAction(AnimAction(clips[3]))
            return
        }
        addCallback { grandpa.resetActivity() }
        addAction(AnimAction(clips[4]))
        addAction(AnimAction(clips[5]))
        goHome()
    }

    companion object {
        const val SLEEP_ACTIVITY = "fishing_sleep"

        private val SUMMER_CLIPS = arrayOf(
            "fishing_start", "fishing_default", "fishing_sleep_start", "fishing_sleep", "fishing_sleep_end", "fishing_end"
        )
    }
}
