package motion

import animal.script.Pose

/**
 * Takes the animal into [pose]: it stands up from the pose it holds (that pose's end clip), then
 * goes down into the new one (its start clip), and ends holding the new pose's idle clip.
 */
open class PoseMotion(private val pose: Pose) : Motion() {
    private val clips = ArrayDeque<String>()

    override val actorName: String
        get() = "pose:" + pose.name.lowercase()

    override fun bindSpineListener() {
        val from = creature.pose
        if (from != pose && from != Pose.STAND) clips.add(from.endClip)
        if (from != pose && pose != Pose.STAND) clips.add(pose.startClip)
        playNext()
    }

    override fun advance(f: Float) {
        val entry = creature.trackEntries[0]
        if (entry == null || entry.isComplete) playNext()
    }

    private fun playNext() {
        if (isDone) return
        val clip = clips.removeFirstOrNull()
        if (clip != null) {
            creature.playAnimation(0, clip, false)
            return
        }
        creature.poseTaken(pose)
        if (creature.trackAnimations[0] != pose.idleClip) {
            creature.playAnimation(0, pose.idleClip, true)
        }
        finish()
    }
}
