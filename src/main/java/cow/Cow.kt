/*
 * Sets up a cow livestock actor. The init block sets its spine assets, scale, walk speed and
 * grazing head tracks, and setupSkeleton then sets the skin, shadow colour, "snd" events on both
 * idle clips, and a gait scaled to the model. While the cow is on stage, each tap moves it to the
 * next skin in colors. Idle moos run as MooAnimation, and the wander, graze or random activity
 * scripts are all CowWander or CowScript.
 */
package cow

import common.Range as Spread
import livestock.LivestockActor
import motion.Motion
import motion.StandMotion
import naming.NameSequence
import rs.lib.mp.pixi.RsMotionEvent
import animal.script.Pose
import arena.Acceptance as ActivityResult
import scene.SceneActions
import village.VillageArena
import cows.CowScript

class Cow(arena: VillageArena) : LivestockActor(arena) {

    companion object {
        /**
         * Tap skin cycle. Index 0 matches the default skin "black".
         */
        private val colors = arrayOf("black", "brown", "red")

        /**
         * CowAbductionScene and MooAnimation prefix these with "core/" to form sound paths.
         */
        val mooVariants = arrayOf("moo-01", "moo-03", "moo-04")
        val mooSpecialName = "moo-02"
        private val tailTracks = NameSequence.build("tracks/tail_", 8, 1)
        val grazeTracksList = NameSequence.build("graze/tracks/head/eat_", 4, 1)
        private val grazeUpTracksList = NameSequence.build("graze/tracks/head/eat_up_", 5, 1)
    }

    private var skinIndex = 0
    private val tracks = tailTracks

    init {
        setName("cow")
        setKind("cow")
        setSpineDir("cow")
        setSkeletonFiles(arrayOf("cow.skel"))
        setDefaultAnimation("walk/default")
        setDefaultSkin("black")
        setDefaultDirection(2)
        setScale(0.124999985f)
        setInteractive(true)
        setWalkSpeed(60f)

        // Every cow shares the same companion track lists for grazing.
        val c = grazeConfig()
        c.setEatTracks(grazeTracksList)
        c.setEatUpTracks(grazeUpTracksList)
    }

    override fun createController(pose: Pose): Motion =
        StandMotion()

    override fun idleClips(): List<String> = listOf("idle/moo_1", "idle/moo_2_big")

    override fun idleMotion(clip: String): Motion = MooAnimation(clip)

    /**
     * A request is accepted only when the current script is a SceneActions whose handler answers
     * ACCEPT. Any other script rejects it.
     */
    override fun acceptsRequest(request: String): Boolean {
        val script = this.script as? SceneActions ?: return false
        return script.handleRequest(request) == ActivityResult.ACCEPT
    }

    override fun setupSkeleton() {
        val skeletonActor = spineObject()
        skeletonActor.skeleton.setSkin("black")
        skeletonActor.setAttachmentColor("shadow", environment().shadowColor())

        val stateData = skeletonActor.stateData
        // MooAnimation listens for these "snd" events to play its moo sound.
        stateData.addEvent("idle/moo_1", 25, "snd")
        stateData.addEvent("idle/moo_2_big", 60, "snd")

        val config = gait()
        config.setEnabled(true)
        // Step distances and offsets scale with modelScale so the steps match the drawn size.
        config.setStepDistances(Spread(modelScale() * 79.8f, modelScale() * 153f))
        config.setStepOffsets(Spread(modelScale() * 185f))

    }

    override fun getTrackNames(): Array<String> = tracks

    override fun resetTimer() {
        setTimerRunning(false)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler is only registered while the cow is on stage.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    private fun onTap(e: RsMotionEvent) {
        // The index is raised before use. The first tap gives 1 % 3 = "brown", the second "red",
        // and the third returns to "black".
        skinIndex++
        setSkin(colors[skinIndex % colors.size])
    }

    fun startWander() {
        runWhenReady {
            // scheduleDeparture installs the finish hook that keeps the wander going after each
            // finish.
            val o = CowWander()
            o.scheduleDeparture()
            runScript(o)
        }
    }

    fun startGraze() {
        runWhenReady { _ ->
            runScript(CowScript())
        }
    }

    /**
     * The cow's own life: its backyard wander, started again after each finish.
     */
    override fun createRandomActivity(): script.Actor {
        val o = CowWander()
        o.scheduleDeparture()
        return o
    }
}
