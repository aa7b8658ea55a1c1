package animal.script

import arena.LevelRoute.LevelId
import arena.LevelSpan
import levels.VillageLevels.LevelType
import random.RandomSource
import random.Randoms

/**
 * The main script of an animal (the dog's, the cat's, the horse's): it runs the steps it was
 * given first; then, as set up, it takes a pose, waits for a scene to claim the animal
 * ([startWait]) or lives the animal's own life ([setWander]): walks about its level, goes up and
 * down the paths to the levels it may live on, takes its poses and plays its idle clips.
 */
abstract class WanderScript(id: String) : AnimalWalkScript(id) {
    private var startPose: Pose? = null
    private var waiting = false
    private var wander = false
    private var activityName: String? = null

    fun setStartPose(pose: Pose) {
        startPose = pose
    }

    /**
     * The animal waits where it is until a scene has claimed it (it is in an activity).
     */
    fun startWait() {
        waiting = true
    }

    fun setWander(value: Boolean) {
        wander = value
    }

    /**
     * The activity the animal is going to while this script runs.
     */
    fun setActivityName(name: String) {
        activityName = name
    }

    override fun onStart() {
        activityName?.let { animal.startActivity(it) }
    }

    override fun runActivity() {
        startPose?.let { setPose(it) }
        if (wander && !animal.isPlanted && childQueue().isEmpty()) {
            enterLevel()
        }
    }

    /**
     * Brings a parked animal onto its home level from the edge of the view.
     */
    private fun enterLevel() {
        if (animal.levelId == LevelId.undefined) {
            animal.setZone(animal.homeLevel())
        }
        placeOffscreen()
        animal.isVisible = true
        enterFromEdge()
    }

    override fun onActivityStep() {
        when {
            waiting -> if (!animal.hasActivity()) waitFor(POLL_MS)
            wander -> queueLifeStep()
        }
    }

    override fun canTransition(from: LevelId, to: LevelId): Boolean = animal.canLiveOn(to)

    private fun queueLifeStep() {
        val a = animal
        val roll = RandomSource.Default.nextFloat()
        val poses = a.poses()
        val clips = a.idleClips()
        when {
            roll < 0.4f -> walkAbout()
            roll < 0.55f -> {
                val span = randomReachableSpan()
                if (span != null) addActivity(GoTargetActivity(span)) else walkAbout()
            }
            roll < 0.75f && poses.isNotEmpty() -> {
                setPose(Randoms.pick(poses))
                waitFor(Randoms.nextDelay(POSE_MIN_MS, POSE_MAX_MS))
                setPose(Pose.STAND)
            }
            roll < 0.9f && clips.isNotEmpty() -> {
                setPose(Pose.STAND)
                add(a.idleMotion(Randoms.pick(clips)).toStep())
            }
            else -> {
                setPose(Pose.STAND)
                waitFor(Randoms.nextDelay(IDLE_MIN_MS, IDLE_MAX_MS))
            }
        }
    }

    /**
     * A walk to a random place of the level in view.
     */
    private fun walkAbout() {
        val range = animal.getWalkRange()
        if (range.end - range.start < MIN_WALK) {
            waitFor(Randoms.nextDelay(IDLE_MIN_MS, IDLE_MAX_MS))
            return
        }
        addActivity(GoTargetActivity(LevelSpan(Randoms.inRange(range), animal.levelId)))
    }

    companion object {
        private const val POLL_MS = 250L
        private const val POSE_MIN_MS = 4000L
        private const val POSE_MAX_MS = 12000L
        private const val IDLE_MIN_MS = 2000L
        private const val IDLE_MAX_MS = 6000L
        private const val MIN_WALK = 60f
    }
}
