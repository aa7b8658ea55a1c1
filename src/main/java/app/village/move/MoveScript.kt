/*
 * Moves the host's animal to a target: a fixed world XZ point, a route point plus an offset, or,
 * for a timed move, a point derived from a step count. start() records the start position and its
 * screen projection, the world direction and the heading. It then either runs startMove for a
 * timed move, or plays a flip animation or the move animation. After that, update2 advances the
 * move each frame: timed moves go through updateTimed, while other moves check projected progress
 * and then step along a line or screen path (when the animal is locked) or steer the host's motion
 * (when it is not). stopMove is the common exit: it settles the position, releases the route
 * point, empties the hand track and calls finish.
 */
package app.village.move

import arena.ActorAnimal
import actor.ActorUtils
import app.grandpa.Grandpa
import base.DirectionUtils
import config.Flags
import human.Human
import logging.ErrorLog
import geom.Vector2 as Vec2
import rs.core.p
import rs.lib.mp.spine.SpineTrackEntry
import script.ActorScript
import spine.AnimationRequest
import landscape.spine.SpineLandscapeActor
import villagers.HumanActor
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The target comes from destination first, then destIndex with offset; create() sets turnSteps
 * instead, and startMove then writes destination itself.
 */
open class MoveScript() : ActorScript() {
    /**
     * Direction code computed once in start, either from the move vector's angle in degrees or
     * from the animal's track direction; it chooses line or projected stepping and the timed-move
     * destination formula.
     */
    private var heading = 0

    private var finished = false

    /**
     * When set, the number of steps (half animation cycles) to move.
     */
    var turnSteps = -1

    /**
     * Main-track frame a timed move started from; updateTimed counts half cycles from it, and it
     * stays 0 for run animations.
     */
    private var startFrame = 0

    /**
     * Time scale of the move animation when [turnSteps] is set
     */
    var speedScale = 1.0f

    private var shouldFlip = true

    private var keepCurrent = false

    /**
     * World XZ position captured in start; it is the base for the route vector, Z interpolation,
     * projected progress and the timed destination.
     */
    private var startPos: Vec2 = Vec2(0.0f)

    /**
     * When non-null this wins over destIndex; a timed move overwrites it in startMove.
     */
    var destination: Vec2? = null

    /**
     * Route point index used when destination is null, or -1 for none; stopMove releases it.
     */
    var destIndex = -1

    /**
     * This offset is added to the route point destination
     */
    var offset = Vec2()

    /**
     * Together with canStopMidStep, lets a finishing looping walk end at the frame where the track
     * passes its midpoint.
     */
    var walkEnabled = true

    /**
     * Screen-space start of the move, set in start and set again in startMove for non-horizontal
     * timed moves.
     */
    private lateinit var viewStart: Vec2

    /**
     * Assigned only when a destination exists at start, or by startMove, so moveProjected relies
     * on one of these having run.
     */
    private lateinit var viewFinish: Vec2

    /**
     * Current screen position, advanced only by moveProjected.
     */
    private lateinit var viewPos: Vec2

    /**
     * When true, reaching the target does not stop at once: update2 switches to finishing and
     * waits for the cycle end or midpoint.
     */
    var looping = false

    /**
     * stop tracks after move is done
     */
    var stopTracks = false

    /**
     * When set on a locked animal, passing X as judged by hasPassedX calls exited and stops the
     * move.
     */
    var exitOnLeave = false

    /**
     * The explicit name keeps this function from clashing with the JVM setter Kotlin generates for
     * the offset property.
     */
    @JvmName("setOffsetFn")
    fun setOffset(value: Vec2) {
        offset = value
    }

    /**
     * Named explicitly for the same reason as setOffsetFn, to avoid the generated setter's
     * signature.
     */
    @JvmName("setExitOnLeaveFn")
    fun setExitOnLeave(value: Boolean) {
        exitOnLeave = value
    }

    /**
     * When true, a direction change in start plays the move animation directly instead of a flip
     * animation.
     */
    var allowFlip = false

    /**
     * Set once a looping move reaches its target; update2 then only waits for the point at which
     * to stop.
     */
    private var finishing = false

    /**
     * Track progress, in cycles, at which crossedCycle last reported a crossing.
     */
    private var lastProgress = 0f

    var useWorldXZ = false

    private var offsetAmount = 0.0f

    private val scriptName: String = "move"

    /**
     * Main-track frame from the previous update, used to detect that a finishing walk passed the
     * cycle midpoint.
     */
    private var lastFrame = 0

    /**
     * Unit direction of the move in world XZ, set when the script starts.
     */
    protected lateinit var worldOrt: Vec2

    constructor(finishPos: Vec2) : this() {
        destination = finishPos
    }

    constructor(destIndex: Int) : this() {
        this.destIndex = destIndex
    }

    constructor(destIndex: Int, offset: Vec2) : this(destIndex) {
        this.offset = offset
    }

    companion object {
        /**
         * Builds a timed move with no target; startMove derives the destination from turnSteps.
         */
        fun create(turnSteps: Int): MoveScript {
            val newMoveScript = MoveScript()
            newMoveScript.turnSteps = turnSteps
            return newMoveScript
        }
    }

    /**
     * Reports reaching a half or whole cycle since the last reported progress. For example, with
     * lastProgress 2.1 and progress 2.6, offset is 0.1 and the fraction is 0.6, so it returns true
     * and stores 2.6. At 2.7 the offset is 0.6 and it returns false. At 3.1 the offset is -0.4 and
     * it returns true again.
     */
    private fun crossedCycle(entry: SpineTrackEntry): Boolean {
        val progress = (entry.getTrackTime() / entry.getTrackDuration())
        val currentProgress = floor(progress.toDouble()).toFloat()
        val fFrac = progress - currentProgress
        val offset = lastProgress - currentProgress
        if (offset < 0 && fFrac >= 0 || offset < 0.5f && fFrac >= 0.5f) {
            lastProgress = progress
            return true
        }
        return false
    }

    /**
     * Common exit of the move. With useWorldXZ it snaps to the destination and zeroes all three
     * velocity components, then frees the route point, empties the hand track and optionally stops
     * the tracks before finish.
     */
    private fun stopMove() {
        if (useWorldXZ) {
            host().renderActor.setWorldPositionXZ(getDestinationPos())
            val veloc = host().motion.velocity
            veloc.values()[0] = 0f
            veloc.values()[1] = 0f
            veloc.values()[2] = 0f
        }
        if (destIndex != -1) {
            host().releaseDestination(destIndex)
        }
        // Track 1 is emptied with zero mix time, and its cached name and entry are cleared along
        // with it.
        if (animal.hasHandTrack || animal is HumanActor) {
            animal.trackAnimations[1] = ""
            animal.trackEntries[1] = null
            animal.spine.state.setEmptyAnimation(1, 0f)
        }
        if (stopTracks) {
            animal.trackEntries[0]?.stop()
            if (animal.hasHandTrack || animal is HumanActor) {
                animal.trackEntries[1]?.stop()
            }
        }
        finish()
    }

    /**
     * Route from startPos as computed by the host, so it is only meaningful after start has set
     * startPos.
     */
    private fun getMoveVector(): Vec2 {
        return host().computeRoute(startPos, getDestinationPos())
    }

    private fun getNormalizedMove(): Vec2 {
        return getMoveVector().normalized()
    }

    /**
     * With no destination the current direction is kept. A Human on a depth heading keeps its
     * facing, and otherwise the sign of the move's X sets the direction.
     */
    private fun getFacingDirection(): Int {
        return if (!hasDestination()) animal.getDirection()
        else if (host().renderActor is Human) {
            if (ActorUtils.isDepthDirection(heading)) host().facing
            else DirectionUtils.directionFromX(getMoveVector().values()[0])
        } else DirectionUtils.directionFromX(getMoveVector().values()[0])
    }

    private fun moveAlongLine(dt: Float) {
        // The host's motion advances by dt using the step length; Z is then recomputed from the
        // resulting X.
        host().motion.advance(dt, animal.getStepLength())
        if (hasDestination()) {
            // s is the fraction of the X distance covered, and Z follows the straight line at that
            // fraction, clamped to [0, 1]. For example, start (0, 0), destination (100, 50) and X
            // 40 give s 0.4 and Z 20.
            // A move with no X change takes the destination's Z at once instead of NaN.
            val dx = getDestinationPos().values()[0] - startPos.values()[0]
            val s = if (dx == 0f) 1f else (animal.getWorldX() - startPos.values()[0]) / dx
            animal.setWorldZ(startPos.values()[1] + (getDestinationPos().values()[1] - startPos.values()[1]) * min(max(s, 0f), 1f))
        }
    }

    /**
     * Steps in screen space at the heading's speed and measures progress as screen distance
     * travelled over total distance. For example, viewStart (0, 0), viewFinish (100, 0), heading
     * speed 50 and dt 0.5 move viewPos to (25, 0), which is progress 0.25.
     */
    private fun moveProjected(dt: Float) {
        val projector = animal.requireProjector()
        // The heading's speed, steered along the screen line toward viewFinish.
        val vel = (viewFinish - viewStart).normalized() * animal.getDirectionVector(heading).length()
        val deltaView = vel * dt
        val nextPosition = viewPos + deltaView
        val traveledDelta = nextPosition - viewStart
        val traveled = sqrt(traveledDelta.values()[0] * traveledDelta.values()[0] + traveledDelta.values()[1] * traveledDelta.values()[1])
        val totalDelta = viewFinish - viewStart
        val totalLen = sqrt(totalDelta.values()[0] * totalDelta.values()[0] + totalDelta.values()[1] * totalDelta.values()[1])
        val progress = traveled / totalLen
        viewPos = nextPosition
        if (useWorldXZ) {
            animal.setWorldPositionXZ(startPos + (getDestinationPos() - startPos) * progress.coerceIn(0f..1f))
        } else {
            val nextVirtual = projector.toWorld(nextPosition)
            animal.setWorldPositionXZ(nextVirtual)
        }
        // With useWorldXZ the position was already clamped to the destination; in screen mode it
        // follows nextPosition as is.
        if (progress >= 1f) {
            stopMove()
        }
    }

    /**
     * Only a 45-degree animation on a heading other than plain left or right moves in projected
     * screen space. Every other case follows the world line.
     */
    private fun moveStep(dt: Float) {
        if (!animal.hasFortyFiveAnimation()) {
            moveAlongLine(dt)
        } else if (ActorUtils.isHorizontalDirection(heading)) {
            moveAlongLine(dt)
        } else {
            moveProjected(dt)
        }
    }

    /**
     * Tries animations in order: the activity animation for a Human whose skeleton is loaded; the
     * angle-based name, possibly replaced by a 45-degree special; walk_normal or walk_flip by
     * facing; and finally the base animation. If none exists it throws with the collected
     * diagnostics.
     */
    private fun playMoveAnimation() {
        val an = animal
        // Diagnostic state that is used only in the exception message when every fallback fails.
        val dbg = "\ncmd=${getScriptName()}" +
                "\nmoveMode=${animal.getBaseAnimationName()}" +
                "\nrenderer=${host().renderer.stats.name}" +
                "\nactor=${host().renderActor.getName()}" +
                "\ndisposed=${animal.isDisposed()}" +
                "\nskeleton=${animal.spine.skelHash}" +
                "\nhandle=${animal.spine.getHandle()}" +
                "\nisLoaded=${animal.spine.isLoaded()}" +
                "\nuseOmnidirectionalMovement=${animal.hasFortyFiveAnimation()}"
        val skel = animal.skeletonData
        val skelReady = skel?.getSkeleton() != null
        if (an is Human && skelReady) {
            val animName = an.buildActivityAnimation(an.getActivityName())
            host().tracks.setAnimation(0, AnimationRequest(animName))
            host().animationChanged = true
            return
        }
        var animName = an.buildActivityAnimation(animal.getAnimationAngle())
        var dbg2 = dbg +
                "\ntrying #1 animName=\"$animName\"..."

        if (an.hasFortyFiveAnimation() && hasDestination()) {
            val v = getMoveVector().normalized()
            val upper = v.values()[1] > -.1f
            // acos of |x| converted from radians to degrees is the angle from horizontal; for
            // example, v (0.5, 0.866) gives 60 degrees.
            val angle = acos(abs(v.values()[0])) * 57.29578f
            val specialAnimationName = host().getSpecialAnimation(angle, upper)
                ?: an.buildActivityAnimation(ActorUtils.toDirectionName(heading))
            if (an.spine.state.hasAnimation(specialAnimationName)) {
                animName = specialAnimationName
            }
        }

        if (host().spineHost.state.hasAnimation(animName)) {
            // With nothing on track 0 the direction is not set here, although playAnimation still
            // corrects facing.
            if (animal.trackAnimations[0] == "") playAnimation(animName)
            else {
                // Grandpa changes facing through turnAround rather than setDirection.
                if (an is Grandpa) {
                    if (an.getDirection() != getFacingDirection()) {
                        an.turnAround()
                    }
                } else {
                    an.setDirection(getFacingDirection())
                }
                playAnimation(animName)
            }
            return
        } else {
            dbg2 += "\nfailed with animName=\"$animName\""
        }
        animName = if (host().facing == 1) "walk_normal" else "walk_flip"
        dbg2 += "\ntrying #2 animName=\"$animName\"..."
        if (host().spineHost.state.hasAnimation(animName)) {
            host().tracks.setAnimation(0, AnimationRequest(animName, delay = 0f))
            host().animationChanged = true
            return
        } else {
            dbg2 += "\nfailed with animName=\"$animName\""
        }
        animName = host().animal.baseAnimation
        dbg2 += "\ntrying #3 animName=\"$animName\"..."
        if (host().spineHost.state.hasAnimation(animName)) {
            host().tracks.setAnimation(0, AnimationRequest(animName))
            host().animationChanged = true
        } else {
            dbg2 += "\nfailed with animName=\"$animName\""
            throw IllegalStateException(host().renderActor.getName() + ".setState() Can't find animation to move" + dbg2)
        }
    }

    /**
     * Runs applyFlipDone on the next renderer frame instead of inside the track's completion
     * callback.
     */
    private fun scheduleFlipDone(ss: Array<String>) {
        host().renderer.stats.runNextFrame { applyFlipDone(ss) }
    }

    /**
     * Flips the direction. After a turn animation it also sets velocity X to baseSpeed times the
     * facing sign over speed; for example, 60 * 1 / 2 = 30, and a walk with scale 0.5 and speed
     * factor 1 makes it 15. It then starts the move animation.
     */
    private fun applyFlipDone(ss: Array<String>) {
        host().animal.setDirection(DirectionUtils.flip(host().animal.getDirection()))
        if (ss[0] == host().animal.buildActivityAnimation("turn")) {
            val v = host().motion.velocity
            v.values()[0] = host().baseSpeed * DirectionUtils.sign(host().facing) / host().motion.speed
            if (host().animal.getBaseAnimationName() == "walk") {
                v.values()[0] *= host().animal.scaleFactor() * Flags.timing.speedFactor()
            }
        }
        playMoveAnimation()
    }

    private fun replayMove() {
        playMoveAnimation()
    }

    /**
     * A wrong facing is corrected and the animation always restarts. Otherwise, with keepCurrent
     * set, the same animation already playing is left alone. Non-run tracks start at the frame
     * matching the direction code.
     */
    private fun playAnimation(animName: String) {
        if (host().renderActor.getDirection() != getFacingDirection()) {
            host().renderActor.setDirection(getFacingDirection())
        } else {
            val entry = animal.trackEntries[0]
            val isPlayer = (entry != null && entry.getAnimationName() == animName && entry.isPlaying())
            if (keepCurrent && isPlayer) return
        }

        val actor = animal

        val entry = checkNotNull(host().tracks.setAnimation(0, AnimationRequest(animName, true, delay = 0f)))
        if (actor.getBaseAnimationName() != "run") {
            entry.setFrame(actor.getFrameForTrack(entry, actor.getDirectionCode()))
        }

        if (actor.hasHandTrack || actor is HumanActor) {
            // The last path segment names the hand folder; for example, "walk/left" gives
            // "tracks/hand/left/<hand item>".
            val itemId = animName.substringAfterLast("/")
            val handEntry = host().tracks.setAnimation(1, AnimationRequest("tracks/hand/$itemId/${(actor as Human).getHandItem()}", true, delay = 0f))
                ?: return
            // If the hand track can't be set, the method has already returned before the zero-time
            // spine update.
            handEntry.setFrame(actor.getFrameForTrack(handEntry, actor.getDirectionCode()))
        }
        // A zero-time update applies the new poses at once.
        host().spineHost.update(0f)
    }

    /**
     * Requires a locked animal. It restarts track 0 at speedScale (unless keepCurrent and the same
     * animation is playing), aligns the hand track to the same start frame and then derives the
     * timed destination.
     */
    private fun startMove() {
        check(animal.isLocked())
        val an = animal

        val skel = animal.skeletonData
        val skelReady = skel?.getSkeleton() != null
        val animName: String = if (an is Human && skelReady) {
            host().animationChanged = true
            an.buildActivityAnimation(an.getActivityName())
        } else {
            if (animal.hasFortyFiveAnimation()) {
                an.buildActivityAnimation(ActorUtils.toDirectionName(heading))
            } else {
                animal.buildActivityAnimation(animal.getAnimationAngle())
            }
        }

        val entry = animal.trackEntries[0]
        val isPlayer = (entry != null && entry.getAnimationName() == animName && entry.isPlaying())
        if (!keepCurrent || !isPlayer) {
            if (entry != null && entry.isPlaying()) {
                entry.stop()
            }
            val e1 = checkNotNull(host().tracks.setAnimation(0, AnimationRequest(animName, true, delay = 0f, timeScale = speedScale)))

            startFrame = 0
            if (an.getBaseAnimationName() != "run") {
                startFrame = an.getFrameForTrack(e1, an.getDirectionCode())
            }
            e1.setFrame(startFrame)

            if (an.hasHandTrack || an is HumanActor) {
                val itemId = animName.substringAfterLast("/")
                val e2 = host().tracks.setAnimation(1, AnimationRequest("tracks/hand/$itemId/${(an as Human).getHandItem()}", true, delay = 0f))
                e2?.setFrame(startFrame)
            }
        }
        // For a timed move, the destination comes from the step count. On a horizontal heading, X
        // moves trackVel * turnSteps / speedScale, so 40 * 3 / 2 = 60 units, and Z stays the same.
        if (ActorUtils.isHorizontalDirection(this.heading)) {
            val trackVel = an.getSpeedForTime(an.mainTrack.getTrackDuration())
            val x: Float = startPos.values()[0] + trackVel * turnSteps / speedScale
            val y = if (destination != null) destination!!.values()[1] else startPos.values()[1]
            destination = Vec2(x, y)
        } else {
            // Off the horizontal, the screen end is viewStart plus vel * turnSteps / speedScale,
            // projected back to the world; for example, vel (10, -5), 4 steps and scale 2 give a
            // delta of (20, -10).
            val vel = an.getVelocityForDirection(this.heading, an.mainTrack.getTrackDuration())
            val projector = an.requireProjector()
            viewStart = projector.toScreen(startPos)
            val delta = vel * turnSteps.toFloat()
            viewFinish = viewStart + delta / speedScale
            destination = projector.toWorld(viewFinish)
        }
        host().spineHost.update(0f)
    }

    /**
     * A step is half of the main track's frames. For example, 30 frames give 15 per step, so frame
     * 50 from startFrame 5 counts 3 steps; at turnSteps 3 X snaps to the destination and the move
     * stops.
     */
    private fun updateTimed(dt: Float) {
        check(animal.isLocked())
        val previousWorldPositionX = animal.getWorldX()
        moveStep(dt)
        val turnCycleLength = animal.mainTrack.getFrameCount() / 2
        val animationSteps = (animal.mainTrack.getCurrentFrame() - startFrame) / turnCycleLength
        if (animationSteps >= turnSteps) {
            animal.setWorldX(getDestinationPos().values()[0])
            stopMove()
        } else if (exitOnLeave && animal.hasPassedX(animal.getWorldX(), previousWorldPositionX)) {
            animal.exited()
            stopMove()
        }
    }

    /**
     * Returns NaN with no target. A locked animal gives the signed X gap over the step length.
     * Otherwise it returns the straight distance over stepDistance * pixelScale * speed; for
     * example, 120 / (2 * 1 * 3) = 20.
     */
    fun estimateRemainingTime(): Float {
        if (!hasDestination()) return Float.NaN
        return if (animal.isLocked()) {
            val pos = animal.getWorldPositionXZ()
            val length = getDestinationPos().values()[0] - pos.values()[0]
            length / animal.getStepLength()
        } else {
            val delta = getDestinationPos() - animal.getWorldPositionXZ()
            val length = sqrt(delta.values()[0] * delta.values()[0] + delta.values()[1] * delta.values()[1])
            var vel = host().motion.velocity.length()
            if (abs(vel - 0f) < 1e-6f) {
                // With no motion speed, it falls back to half the animation distance, times 1.35
                // under inertia; if that is still zero it returns 0.
                vel = animal.getCurrentAnimationDistance() * .5f
                if (host().motion.mode == SpineLandscapeActor.Inertia.INERTIA) {
                    vel *= 1.35f
                }
            }
            if (abs(vel - 0f) < 1e-6f) 0f else length / (animal.getStepDistance() * host().pixelScale * vel)
        }
    }

    /**
     * Read from the host on every access.
     */
    val animal: ActorAnimal
        get() = host().animal

    /**
     * Recomputed on each call, so a route point is read fresh with offset added; it throws when
     * neither target is set.
     */
    fun getDestinationPos(): Vec2 {
        return destination ?: if (destIndex == -1) throw IllegalStateException("No destination") else
            host().getRouteInfo().getPoint(destIndex).toVec() + offset
    }

    fun hasDestination() = destination != null || destIndex != -1

    override fun getScriptName(): String {
        return scriptName
    }

    /**
     * Per-frame driver. It caps dt, finishes when track 0 is missing or stopped, honours
     * cancellation at half cycles, hands timed moves to updateTimed, and handles the finishing or
     * arrival check before stepping or steering.
     */
    override fun update2(dt: Float) {
        // Positions beyond 20000 in X or Z are only logged, and the update goes on.
        if (abs(animal.getWorldX()) > 20000 || abs(animal.getWorldZ()) > 20000) {
            val msg = "worldX or worldZ is out of bounds"
            ErrorLog.Log.run {
                setString("actor", animal.getName())
                setString("script", host().getScriptId())
                setFloat("worldX", animal.getWorldX())
                setFloat("worldZ", animal.getWorldZ())
                logError(msg)
            }
        }
        // Caps the step at 0.1 so one long frame can't move the actor further than that.
        val dt = min(dt, 0.1f)
        if (finished) return
        val entry = animal.trackEntries[0]
        if (entry == null) {
            finish()
            return
        } else if (!entry.isPlaying()) {
            finish()
            return
        }
        // A time scale at or below 0.0001, or NaN, throws.
        if (!(entry.getTimeScale() > 0.0001f)) throw IllegalArgumentException("time scale is 0")

        // A cancel request only finishes the script at a half or whole cycle reported by
        // crossedCycle.
        if (isCancelRequested() && crossedCycle(entry)) {
            finish()
            return
        }
        if (turnSteps != -1) {
            updateTimed(dt)
            return
        } else if (finishing) {
            val frame = entry.getCurrentFrame()
            // The midpoint frame of the main track; a walk stops when the frame crosses it between
            // updates.
            val center = entry.getFrameCount() / 2
            if (looping) {
                if (animal.getBaseAnimationName() == "walk" && animal.canStopMidStep && walkEnabled) {
                    // When walking onwards, the move ends when one of the legs moved forward
                    if ((lastFrame <= center && center <= frame) || entry.isComplete()) {
                        entry.stop()
                        if (animal.hasHandTrack || animal is HumanActor) {
                            host().spineHost.state.getCurrent(1)?.stop()
                        }
                        stopMove()
                        return
                    }
                } else {
                    if (entry.isComplete() || !entry.isPlaying()) {
                        stopMove()
                        return
                    }
                }
            }
            lastFrame = frame
        } else {
            // check whether the actor has passed the destination along the projected line
            val is45AngleAnim = animal.hasFortyFiveAnimation() && !ActorUtils.isHorizontalDirection(heading) && animal.isLocked()
            if (hasDestination() && !is45AngleAnim) {
                // Ratio is the projected distance from the start over the projected distance to
                // the destination. At 1 or more (or NaN: no distance at all) the destination is
                // reached or passed.
                val deltaP = host().projectPoint(getDestinationPos()) - host().projectPoint(startPos)
                val currentP = host().projectPoint(host().currentPosition) - host().projectPoint(startPos)
                val ratio = sqrt(currentP.values()[0] * currentP.values()[0] + currentP.values()[1] * currentP.values()[1]) /
                        sqrt(deltaP.values()[0] * deltaP.values()[0] + deltaP.values()[1] * deltaP.values()[1])
                if (!(ratio < 1f)) {
                    // The motion ticks once more before the move stops or switches to finishing.
                    host().motion.tick(dt)
                    if (!looping) {
                        stopMove()
                        return
                    } else {
                        // Turning looping off and wrapping the track time into the current cycle
                        // lets completion fire at the end of this cycle; for example, time 7.3
                        // with duration 2 becomes 1.3.
                        finishing = true
                        entry.setLoop(false)
                        entry.setTrackTime(entry.getTrackTime() % entry.getTrackDuration())
                    }
                }
            }
        }
        if (animal.isLocked()) {
            val worldPositionX = animal.getWorldX()
            moveStep(dt)
            if (exitOnLeave && animal.hasPassedX(animal.getWorldX(), worldPositionX)) {
                animal.exited()
                stopMove()
                return
            }
        } else {
            // Steering combines a forward part along worldOrt, scaled by the animation distance,
            // with a part perpendicular to it, scaled by stepOffset and the facing sign.
            val bkDir = worldOrt * animal.getCurrentAnimationDistance()
            // The perpendicular of worldOrt is scaled by stepOffset and the facing sign; for
            // example, worldOrt (0.6, 0.8), stepOffset 2 and sign -1 give (1.6, -1.2).
            val orthDir = Vec2(-worldOrt.values()[1], worldOrt.values()[0]) * (host().stepOffset * DirectionUtils.sign(host().facing))
            val steering = bkDir + orthDir
            host().motion.steer(steering, host().motion.speed, dt)
            host().motion.tick(dt)
        }

        // Stored for the next update's midpoint test.
        lastFrame = entry.getCurrentFrame()
    }

    /**
     * Captures startPos, the screen points, worldOrt and heading before any branch, since both
     * startMove and the per-frame code depend on them.
     */
    override fun start() {
        val scriptHost = host()
        // A hidden actor throws only under Flags.strict; otherwise the exception is logged and the
        // move proceeds.
        if (!scriptHost.animal.isShown) {
            ErrorLog.Log.run {
                setString("actor.name", scriptHost.renderActor.getName())
                setString("script.id", scriptHost.getScriptId())
                val msg = "Actor " + scriptHost.animal.getName() + " is not spawned"
                val e = IllegalStateException(msg)
                if (Flags.strict) throw e
                logException(e)
            }
        }
        animal.isStanding = false
        // With this reset, crossedCycle first reports at the half-cycle mark of the first cycle.
        lastProgress = Float.MIN_VALUE
        val projector = animal.requireProjector()
        startPos = host().currentPosition
        viewStart = projector.toScreen(startPos)
        viewPos = viewStart
        if (hasDestination()) {
            viewFinish = projector.toScreen(getDestinationPos())
        }
        // Without a target, the direction is a unit X vector signed by the actor's direction.
        worldOrt = if (hasDestination()) (getDestinationPos() - host().currentPosition).normalized()
        else Vec2(DirectionUtils.sign(host().renderActor.getDirection()) * 1f, 0f)
        heading = if (hasDestination()) {
            val v = getMoveVector()
            // atan2 in degrees picks the direction code; for example, v (0, 1) gives 90.
            ActorUtils.toDirectionCode(atan2(v.values()[1], v.values()[0]) * 57.29578f)
        } else {
            animal.getTrackDirectionAngle()
        }

        // An animal already past its exit leaves at once, without moving.
        if (animal.isLocked() && exitOnLeave && animal.isFinishedWithin()) {
            animal.exited()
            stopMove()
            return
        }

        if (turnSteps != -1) {
            startMove()
            return
        }
        // A destination Z above 2000 is logged with the actor name and then throws.
        if (hasDestination() && getDestinationPos().values()[1] > 2000f) {
            ErrorLog.Log.run {
                setString("actor.name", host().renderActor.getName())
                setFloat("z", getDestinationPos().values()[1])
            }
            throw IllegalStateException("Unexpectedly large z")
        }
        host().animating = false
        if (offsetAmount > 1e-6f) {
            host().animating = false
            offset = Vec2.fromAngle(offsetAmount)
        }

        if (shouldFlip) {
            host().renderActor.setVisible(true)
            // A turn is needed only with a target whose facing differs from the current one; a
            // mirrored host or allowFlip skips the flip animation.
            val turn = hasDestination() && getFacingDirection() != host().facing
            val skip = (allowFlip || host().isMirrored) && turn
            if (!animal.hasTurnAnimation() || !turn || skip) {
                playMoveAnimation()
                return
            } else {
                val v = getNormalizedMove()
                val upper = v.values()[1] > -.1f
                val angle = acos(abs(v.values()[0])) * 57.29578f
                val specialAnimationName = host().getSpecialAnimation(angle, upper)
                val animName = specialAnimationName
                    ?: animal.buildActivityAnimation(ActorUtils.toDirectionName(heading))
                // ss[0] must exist in the spine data, or a warning is printed and the code falls
                // through to the Human turn. ss[1] plays once on track 0, and its completion
                // schedules applyFlipDone. With a single name no track is set and start returns.
                val ss = host().getFlipAnimations(animal.trackAnimations[0], animName)
                if (ss != null) {
                    if (!host().spineHost.state.hasAnimation(ss[0])) {
                        if (host().isWarningEnabled || animal.isLogTracks) {
                            p("=== WARNING: ${host().renderActor.getName()}: no full flip animation found from:" +
                                    " \"${animal.trackAnimations[0]}\" to \"$animName\". Animation can look weird")
                        }
                    } else {
                        val entry = if (ss.size > 1) host().tracks.setAnimation(0, AnimationRequest(ss[1], false, true)) else null
                        if (entry != null) {
                            entry.runOnComplete { scheduleFlipDone(ss) }
                        }
                        return
                    }
                }
                val an = host().renderActor
                // A Human turns toward the target and then replays the move; any other actor
                // reaching here gets no animation from start.
                if (an is Human) an.turnTo(upper, animName) { replayMove() }
            }
        }
    }
}
