/*
 * Runs a winter scene in which grandpa builds a snowman beside location 8 and the finished snowman
 * is then handed to the landscape. doPrepare creates the snowman actor if none exists yet. doStart
 * either finishes at once because a snowman already stands in the layer, or queues a chain of
 * actions: reach the spot, wait for the snowman to load, play three build parts, speak, idle,
 * leave and exit. After the last part the `transferred` flag stops doDispose from disposing the
 * snowman once the landscape owns it.
 */
package app.grandpa

import action.SceneAction
import app.village.move.IdleAction
import app.village.move.MoveScript
import app.village.move.SpeechAction
import base.DirectionUtils
import geom.Vector2
import hash.NameHash
import landscape.spine.SpineLandscapeActor
import random.RandomSource
import random.Randoms
import rs.lib.mp.spine.SpineObject
import app.scene.ExitAction
import script.playAnimation

class GrandpaSnowmanScene : GrandpaScene("grandpa_snowman") {
    /**
     * Comes from the layer in doStart or from the factory in doPrepare, and stays null if the
     * factory returns null.
     */
    private var snowman: SpineLandscapeActor? = null

    // Set once the snowman has been handed over to the landscape, so it is not disposed with the scene
    private var transferred = false

    private fun getSnowmanSpine(): SpineObject? = snowman?.getSpineObject()

    override fun doStart() {
        val nameHash = NameHash.of("snowman")
        val sm = getLayer().children
            .firstOrNull { it.nameHash == nameHash } as? SpineLandscapeActor
        snowman = sm

        if (sm != null) {
            // Outside mode 2 the existing snowman is left standing, and `transferred` keeps
            // doDispose from disposing it. In mode 2 the old snowman is disposed and the reference
            // is cleared.
            if (!isMode(2)) {
                transferred = true
                finish()
                return
            }
            sm.dispose()
            snowman = null
        }

        val point = Vector2(100f, -81f)
        // Mode 1 puts grandpa straight at location 8 and switches to mode 2. Any other mode makes
        // him walk there first.
        if (isMode(1)) {
            placeAt(8, point)
            setMode(2)
        } else {
            prepareWalk()
            if (getConfig().isActive() && !getGrandpa().isBusy()) {
                addAction(StretchAnimation())
            }
            addAction(MoveScript(8).apply { setOffset(point) })
            addAction(ScriptBase.WalkAction(2))
        }

        // While `snowman` is null, the safe call yields null, which is not `true`, so this action
        // keeps waiting.
        addAction(WaitAttachmentsAction())

        // start play animation
        addAction(PlayAnimationAction("part_1"))
        addAction(PlayAnimationAction("part_2"))
        addAction(PlayAnimationAction("part_3"))

        addAction(SpeechAction(HOUSE_DOOR))

        addAction(IdleAction())

        addAction(createLeaveAction())
        addAction(ExitAction())
        getView().setUseCulling(false)
    }

    override fun doPrepare() {
        super.doPrepare()
        if (snowman == null) {
            val actor = getLandscape().getSpineActorFactory().createActor("grandpa", "snowman", "idle", 1.0f) {
                playBlink(it.getSpineObject())
                Unit
            }
            snowman = actor
            actor?.setName("snowman")
        }
    }

    override fun doCancel() {
        addAction(ExitAction())
    }

    override fun doDispose() {
        super.doDispose()
        if (!transferred) {
            snowman?.dispose()
        }
    }

    inner class WaitAttachmentsAction : SceneAction() {
        override val name = "waitAttachments"

        override fun tick(dt: Float) {
            if (getSnowmanSpine()?.isLoaded() == true) finish()
        }
    }

    inner class PlayAnimationAction(private val animId: String) : SceneAction() {
        override val name = "action($animId)"

        override fun start() {
            // The velocity is zeroed so grandpa stays in place while the build animation plays.
            val velocity = getPhysics().getVelocity()
            velocity.getData()[0] = 0f
            velocity.getData()[1] = 0f
            velocity.getData()[2] = 0f
            getActorSpine().playAnimation(0, "snowman/$animId", false)
            snowman?.setVisible(true)
            getSnowmanSpine()?.setUseCulling(false)

            // The snowman is placed at an offset from location 8's point. For example, point (10,
            // 5) gives worldX 100 and worldZ -75.
            val pose = getLocations().getLocation(8).getPoint()
            snowman?.setScale(getActor().getScale())
            snowman?.setWorldX(90f + pose.getData()[0])
            snowman?.setWorldZ(-80f + pose.getData()[1])
            snowman?.setDirection(DirectionUtils.convert(getActor().getDirection()))
            getSnowmanSpine()?.setAnimation(0, animId, false)
        }

        override fun tick(dt: Float) {
            // Once track 0 ends after "part_3", the snowman starts its head turns and its spine is
            // adopted by the landscape. The build time is also stored.
            waitTrack(0, dt) {
                if (animId == "part_3") {
                    playHeadTurn(checkNotNull(getSnowmanSpine()))
                    setMode(2)
                    transferred = true
                    getLandscape().adoptSpineObject(getSnowmanSpine())
                    applyBuildTimestamp()
                }
                Unit
            }
        }
    }

    // Snowman idle effects: blinking and head turns, each re-queued when finished
    companion object {
        fun playBlink(obj: SpineObject) {
            // Each blink waits 1.5 to 8 seconds on track 1 and queues the next blink when it
            // completes, so the loop keeps itself going.
            val delay = Randoms.range(1.5f, 8f)
            obj.state.addAnimation(1, "eye/blink", false, delay)
                .runOnComplete {
                    playBlink(obj)
                    Unit
                }
        }

        fun playHeadTurn(obj: SpineObject) {
            val delay = Randoms.range(10f, 40f)
            // There is a one-in-three chance of "bucket". Otherwise the head turns alternate: if
            // the current animation is "head/to_right", it turns back left after 1 to 6 seconds,
            // and any other case turns right after the 10 to 40 second delay.
            val entry = if (RandomSource.Default.nextInt(3) == 0) {
                obj.state.addAnimation(2, "bucket", false, delay)
            } else {
                val animationName = obj.state.getCurrent(2)?.animationName
                val track = if (animationName == "head/to_right") "head/to_left" else "head/to_right"
                val turnDelay = if (animationName == "head/to_right") Randoms.range(1f, 6f) else delay
                obj.state.addAnimation(2, track, false, turnDelay)
            }
            entry.runOnComplete {
                playHeadTurn(obj)
                Unit
            }
        }
    }

    private fun applyBuildTimestamp() {
        getContext().getStorage().setGmtTimestamp("snowman_build_timestamp")
    }

    /**
     * The scene is offered only in winter and only when the environment is not blocked.
     */
    override fun isAvailable() = when {
        getEnvironment().isBlocked() -> false
        getSeasonId() != "winter" -> false
        else -> true
    }
}
