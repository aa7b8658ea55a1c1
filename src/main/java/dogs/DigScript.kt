package dogs

import animal.script.AnimalWalkScript
import animal.script.Pose
import motion.ClipMotion
import random.Randoms

/**
 * The dog digs where it stands and finds [setItem] (a bone, a helmet, ...): it digs a few times,
 * shows the find in its mouth (slot "item"), then drops it and shakes off.
 */
class DigScript : AnimalWalkScript("dog_dig") {
    private var item = "bone"

    fun setItem(value: String) {
        item = value
    }

    override fun runActivity() {
        setPose(Pose.STAND)
        add(ClipMotion("dig/start").toStep())
        repeat(Randoms.between(2L, 4L).toInt()) {
            add(ClipMotion("dig/loop").toStep())
        }
        addCallback { arenaActor.spine.setAttachment(ITEM_SLOT, item) }
        add(ClipMotion("dig/found").toStep())
        add(ClipMotion("dig/show").toStep())
        addCallback { arenaActor.spine.setAttachment(ITEM_SLOT, "") }
        add(ClipMotion("dig/end").toStep())
    }

    companion object {
        private const val ITEM_SLOT = "item"
    }
}
