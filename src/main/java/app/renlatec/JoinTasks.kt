package app.renlatec

import app.grandpa.GrandpaScene
import arena.ActorAnimal
import grandma.Scene

/**
 * Grandpa's side of a two-actor scene: he waits on his spot until [partner] takes part in
 * [activity], then joins [scene].
 */
class GrandpaJoinTask(
    private val scene: DuoScene,
    private val partner: ActorAnimal,
    private val activity: String
) : GrandpaScene("$activity-grandpa") {
    override fun onTick() {
        if (partner.isInScene(activity)) {
            addCallback { joinScene(scene) }
        } else {
            waitFor(WAIT_MS)
        }
    }

    companion object {
        const val WAIT_MS = 500L
    }
}

/**
 * Grandma's side of a two-actor scene: she waits on her spot until [partner] takes part in
 * [activity], then joins [scene].
 */
class GrandmaJoinTask(
    private val scene: DuoScene,
    private val partner: ActorAnimal,
    private val activity: String
) : Scene("$activity-grandma") {
    override fun onTick() {
        if (partner.isInScene(activity)) {
            addCallback { joinScene(scene) }
        } else {
            waitFor(GrandpaJoinTask.WAIT_MS)
        }
    }
}
