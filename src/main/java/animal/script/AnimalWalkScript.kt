/*
 * Drives village animal movement as scripts queued on the animal: placing it off screen, delaying
 * its switch to another level, bringing it in from a screen edge (by a diagonal path on the bench
 * level), picking a reachable level span at random, turning, and leaving. Steps are queued with
 * add and addCallback, so later moves wait for earlier ones, and callback lambdas read the actor's
 * position when they run rather than when they are queued. TurnActivity waits on the animation in
 * track 0, then flips direction and rebuilds the horizontal velocity. ExitOffscreenScript picks
 * one of three exit paths from the animal's planted state, direction and level.
 */
package animal.script

import activity.Activity
import app.village.move.MoveAnimationScript
import app.village.move.MoveSpeedScript
import app.village.move.MoveToScript
import geom.GeometryUtils
import landscape.spine.SpineAnimation
import landscape.spine.SpineLandscapeActor
import level.SpineTimeline
import levels.VillageLevels
import logging.ErrorLog
import geom.Vector2 as Point2
import math.Vec3 as Vec
import base.DirectionUtils
import arena.Acceptance as ActivityHandling
import arena.LevelRoute.LevelId
import arena.LevelSpan
import scene.SceneActions
import village.VillageArena
import kotlin.math.abs
import kotlin.random.Random

/**
 * Base script for village animals: level entry, offscreen walking between levels and turning.
 */
abstract class AnimalWalkScript(id: String) : SceneActions(id) {

    /**
     * Typed views of the inherited sceneActor and host; every read goes back to the base object,
     * so none of these caches a value.
     */
    val animal: Animal
        get() = sceneActor

    val arena: VillageArena
        get() = host

    val levels: VillageLevels
        get() = animal.levels()

    val levelId: LevelId
        get() = animal.levelId

    val root: SpineTimeline
        get() = arena.root

    // --- Level transition ---

    fun setPose(pose: Pose) {
        add(animal.createPoseActivity(pose))
    }

    /**
     * Runs a child script in this script's queue; the animal's own script stays the one it runs.
     */
    protected fun runScript(script: SceneActions) {
        add(script)
    }

    /**
     * Puts the animal just off screen, behind its walking direction.
     */
    fun placeOffscreen() {
        // prepare runs first; an undefined level falls back to the default level type, and
        // direction 0 counts as unset and becomes 1 or 2 at random.
        animal.prepare()
        if (animal.levelId == LevelId.undefined) {
            animal.levelId = root.defaultLevels().levelType
        }
        if (animal.direction == 0) {
            animal.direction = if (Random.nextBoolean()) 1 else 2
        }
        // The animal is placed on the side opposite its walking direction, so walking forward
        // brings it onto the screen.
        animal.worldX = animal.offscreenX(DirectionUtils.opposite(animal.direction))
    }

    /**
     * Moves the animal to [nextLevelId] after the transition time, entering from off screen.
     */
    fun addOffscreenWalking(nextLevelId: LevelId, exitDirection: Int, callback: (() -> Unit)? = null) {
        // When exitDirection equals the current direction, opposite(current) is
        // opposite(exitDirection), so newDirection is always the opposite of exitDirection; only a
        // mismatch adds the 30000 ms penalty.
        var delayMs = animal.transitionTimeMs(nextLevelId)
        val currentDirection = animal.direction
        var newDirection = DirectionUtils.opposite(currentDirection)
        if (exitDirection != currentDirection) {
            // leaving the other way takes longer
            delayMs += 30000L
            newDirection = DirectionUtils.opposite(exitDirection)
        }
        // Direction, level and position change only when the wait ends, so the animal stays on its
        // old level for the whole delay.
        addWait(delayMs) {
            animal.direction = newDirection
            animal.levelId = nextLevelId
            animal.worldX = animal.offscreenX(DirectionUtils.opposite(newDirection))
            callback?.invoke()
        }
    }

    /**
     * Passes the current direction as the exit direction, so this overload never adds the extra
     * delay.
     */
    fun addOffscreenWalking(nextLevelId: LevelId, callback: (() -> Unit)? = null) {
        addOffscreenWalking(nextLevelId, animal.direction, callback)
    }

    /**
     * Runs only when the screen edge at bench depth lies beyond x 550; otherwise nothing is queued
     * and the animal stays where enterFromEdge's caller left it.
     */
    private fun enterFromBench() {
        val z = root.benchLevels().depthZ()
        val startDirection = DirectionUtils.opposite(direction)
        val startX = sceneActor.edgeWorldX(startDirection, z)
        if (startX > 550f) {
            add(MoveSpeedScript("run"))
            val farX = sceneActor.edgeWorldX(startDirection, 1400f)
            // If the far edge at depth 1400 is left of x 1000, the start is the intersection point
            // GeometryUtils returns, used as x and z; a null result is treated as impossible and
            // throws.
            if (farX < 1000f) {
                val p = GeometryUtils.intersect(z, 550f, 1000f, 1400f, startX, farX)
                    ?: throw IllegalStateException("these lines must intersect")
                actor.worldX = p.first
                actor.worldZ = p.second
            } else {
                actor.worldX = sceneActor.edgeWorldX(startDirection, 1400f)
                actor.worldZ = 1400f
                // Otherwise the animal starts on the far edge at depth 1400 and first runs to
                // (1000, 1400) before heading to (550, z).
                add(MoveToScript(Point2(1000f, 1400f)))
            }
            add(MoveToScript(Point2(550f, z)))
            add(MoveAnimationScript("walk"))
        }
    }

    /**
     * Brings the animal into the level from the screen edge behind it, then walks on a little.
     */
    fun enterFromEdge() {
        // prepare runs only for an animal that is not yet placed, so an existing placement is
        // kept.
        if (!animal.isPlaced()) {
            animal.prepare()
        }
        // Level ids are compared by identity; only the bench entered in direction 1 takes the
        // diagonal route.
        if (levelId === VillageLevels.LevelType.BENCH && direction == 1) {
            enterFromBench()
            return
        }
        // The target sits 200 units back from the span's left x against the walking direction;
        // with sign +1 and leftX 800 it is 600.
        val targetX = LevelSpan(levels.entryX(direction), levels.depthZ()).leftX - DirectionUtils.sign(direction) * 200f
        val startDirection = DirectionUtils.opposite(direction)
        actor.worldZ = levels.depthZ()
        // The actor's centre is moved half its screen width back from the edge, so it starts just
        // out of view.
        actor.screenX = host.screenEdgeX(startDirection) - DirectionUtils.sign(direction) * actor.screenBounds.width / 2f
        // If the target already lies behind the actor along its direction, nothing is queued at
        // all.
        if ((targetX - actor.worldX) * DirectionUtils.sign(direction) < 0f) {
            return
        }
        // The run in is queued only while the actor is outside the level's x range; inside it,
        // only the walk-on callback below runs.
        if (actor.worldX < levels.xRange().start || actor.worldX > levels.xRange().end) {
            // Keeps at least 100 units of run-up: with sign +1, target 600 and x 550 the gap is
            // 50, so x becomes 500.
            if ((targetX - actor.worldX) * DirectionUtils.sign(direction) < 100f) {
                actor.worldX = targetX - DirectionUtils.sign(direction) * 100f
            }
            add(MoveSpeedScript("run"))
            val move = MoveToScript(Point2(targetX, levels.depthZ()))
            move.setKeepDirection(true)
            move.setAllowTurn(false)
            add(move)
            add(MoveAnimationScript("walk"))
        }
        // The callback runs after the queued moves and walks 200 units on from wherever the actor
        // then is, without stopping at that point.
        addCallback {
            add(MoveSpeedScript("walk"))
            val move = MoveToScript(Point2(actor.worldX + DirectionUtils.sign(direction) * 200f, actor.worldZ))
            move.setKeepDirection(true)
            move.setStopAtTarget(false)
            add(move)
        }
    }

    /**
     * Spans behind the actor are skipped; each entry that allows the animal's direction and whose
     * level passes canTransition is stored under its vertical direction, so a later span replaces
     * an earlier one with the same key.
     */
    private fun getReachableLevels(): Map<Int, LevelSpan> {
        val reachable = LinkedHashMap<Int, LevelSpan>()
        for (span in levels.spans()) {
            // skip spans behind the actor
            if (DirectionUtils.sign(actor.direction) * (LevelSpan.worldXFor(sceneActor, span) - actor.worldX) < 0f) continue
            for (entry in span.entries()) {
                val vDirection = entry.verticalDirection
                if (DirectionUtils.isValid(vDirection) && entry.allows(animal.direction)) {
                    val nextLevels = animal.levelWithDirection(vDirection)
                        ?: error("level not found, levelId=$levelId, vDirection=$vDirection")
                    if (canTransition(levelId, nextLevels.levelType)) {
                        reachable[vDirection] = span
                    }
                }
            }
        }
        return reachable
    }

    fun randomReachableSpan(): LevelSpan? {
        val reachable = getReachableLevels()
        if (reachable.isEmpty()) {
            return null
        }
        // Picks a key by index, so each vertical direction is equally likely however many spans
        // offered it; null when none are reachable.
        return reachable.getValue(reachable.keys.elementAt(Random.nextInt(reachable.size)))
    }

    protected fun levelEdgeX(): Float = levels.edgeX(direction)

    /**
     * True once x is beyond the edge in the walking direction: sign -1, edge 100 and x 80 give (80
     * - 100) * -1 = 20, which is past.
     */
    protected fun isPastLevelEdge(): Boolean {
        return (animal.worldX - levelEdgeX()) * DirectionUtils.sign(direction) > 0f
    }

    override fun getTurnAnimation(cur: String, next: String): Array<String>? {
        val curAngle = SpineLandscapeActor.getAngleByAnimationWithDefaults(animal, cur)
        val nextAngle = SpineLandscapeActor.getAngleByAnimationWithDefaults(animal, next)
        // No turn animation when both angles are non-zero and differ by under 90, e.g. 45 and 90;
        // a zero angle on either side always plays the gait's turn.
        if (curAngle != 0 && nextAngle != 0 && abs(curAngle - nextAngle) < 90) {
            return null
        }
        return arrayOf(sceneActor.gaitName + "/turn")
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Turn and walk/transition animations hand over with no blend, so the next animation
        // starts at once.
        if (cur.substringAfterLast("/").endsWith("turn")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    /**
     * Whether the animal can transition from [from] to [to] level. Override to deny specific transitions.
     */
    open fun canTransition(from: LevelId, to: LevelId): Boolean = true

    // --- Turn activity ---

    inner class TurnActivity(private val turnDirection: Int) : Activity() {
        /**
         * Selects turn_in_place over turn; it must be set before doStart, which builds the
         * animation name.
         */
        var inPlace: Boolean = false
        private val turnLabel = "turn(" + DirectionUtils.label(turnDirection) + ")"

        init {
            // Only directions 1 and 2 are accepted; any other value fails here at construction.
            require(listOf(1, 2).contains(turnDirection))
        }

        private fun getAnimationName(): String {
            return if (inPlace) "turn_in_place"
            else "turn"
        }

        override fun getLabel(): String = turnLabel

        override fun doTick(dt: Float) {
            // Each tick damps the motion toward zero at rate 4 while the turn plays.
            this@AnimalWalkScript.motion.dampTo(Vec(0f), 4f, dt)
            // Wait for turn animation to complete
            val turnEntry = this@AnimalWalkScript.sceneActor.trackEntries[0]
            // With nothing on track 0 the error is reported and the activity ends without changing
            // direction or velocity.
            if (turnEntry == null) {
                ErrorLog.report(
                    IllegalStateException(
                        "Animation missing on track, actor.name=" + this@AnimalWalkScript.actor.name +
                            ", animationName=" + getAnimationName()
                    )
                )
                finish()
                return
            }
            if (turnEntry.isComplete) {
                // Turn complete — flip direction and restore the walking velocity
                val script = this@AnimalWalkScript
                script.changeDirection(DirectionUtils.opposite(script.direction))
                val vel = this@AnimalWalkScript.motion.velocity
                // All three components are cleared, so after the turn only x carries velocity.
                vel.values[0] = 0f
                vel.values[1] = 0f
                vel.values[2] = 0f

                // Divides by motion.speed. Speed 2, motion speed 0.5 and sign -1 give -4.
                val speed = this@AnimalWalkScript.speed * DirectionUtils.sign(this@AnimalWalkScript.direction) /
                    this@AnimalWalkScript.motion.speed
                vel.values[0] = speed

                // Only the walk gait scales the new velocity by speedFactor; other gaits keep the
                // plain value.
                if (this@AnimalWalkScript.sceneActor.gaitName == "walk") {
                    vel.values[0] *= this@AnimalWalkScript.sceneActor.speedFactor
                }
                finish()
            }
        }

        override fun doStart() {
            this@AnimalWalkScript.actor.isVisible = true
            // Already facing the requested way, the activity ends at once with no animation,
            // though the actor is still made visible.
            if (turnDirection == this@AnimalWalkScript.direction) {
                finish()
                return
            }
            var animationName = this@AnimalWalkScript.sceneActor.gaitName + "/" + getAnimationName()
            if (this@AnimalWalkScript.spine.state.hasAnimation(animationName)) {
                this@AnimalWalkScript.resetSpine()
                animationName = this@AnimalWalkScript.sceneActor.gaitName + "/" + getAnimationName()
            }
            this@AnimalWalkScript.animationPlayer.play(0, SpineAnimation(animationName, false))
        }
    }

    // ── Exit offscreen script ────────────────────────────────────────────────────
    /**
     * Takes the animal off screen. Planted animals first walk to the visible level edge.
     */
    class ExitOffscreenScript : SceneActions("ExitOffscreen") {

        private val animal: Animal
            get() = actor as Animal

        private val levels: VillageLevels
            get() = animal.levels()

        /** Walks from the bench to the level edge in direction 2, then off screen. */
        private fun walkTwoPassExit() {
            // The walk goes to the direction-2 edge at the current depth, then toward a point 300
            // units deeper than the level depth, on the screen edge or at x 1000, as in
            // enterFromBench.
            val targetEdge = levels.edgeX(2)
            val worldZ = actor.worldZ
            add(MoveSpeedScript("walk"))
            add(MoveToScript(Point2(targetEdge, worldZ)))

            val nearX = sceneActor.edgeWorldX(direction, worldZ)
            val farZ = levels.depthZ() + 300f
            val farX = sceneActor.edgeWorldX(direction, farZ)

            if (farX < 1000f) {
                val p = GeometryUtils.intersect(
                    worldZ, targetEdge,
                    1000f, farZ,
                    nearX, farX
                ) ?: throw IllegalStateException("these lines must intersect")
                add(MoveToScript(Point2(p.first, p.second)))
            } else {
                add(MoveToScript(Point2(1000f, farZ)))
            }
            add(MoveToScript().apply { setRest(true) })
        }

        private fun finishExitWalk() {
            // Moves x directly to the offscreen position with no walk, then rests.
            actor.worldX = sceneActor.offscreenX(direction)
            add(MoveToScript().apply { setRest(true) })
        }

        private fun onExitComplete() {
            // The current move is stopped before the walk off screen is queued, so the two do not
            // compete.
            stopMove()
            add(MoveToScript(sceneActor.offscreenX(direction)))
            add(MoveToScript().apply { setRest(true) })
        }

        /**
         * Every activity id is passed on; this script handles none itself.
         */
        override fun handleActivity(activityId: String): ActivityHandling {
            return ActivityHandling.PASS
        }

        override fun doScriptStart() {
            // An animal that is not planted skips walking and jumps straight off screen.
            if (!animal.isPlanted) {
                addCallback { finishExitWalk() }
                return
            }
            if (direction == 2 && animal.levelId === VillageLevels.LevelType.BENCH) {
                walkTwoPassExit()
                return
            }

            // Inside a callback so the edge and the actor's position are read when the exit
            // actually begins.
            addCallback {
                val sign = DirectionUtils.sign(direction)
                val edgeX = if (direction == 1) {
                    levels.xRange().start
                } else {
                    levels.xRange().end
                }
                val offscreenX = sceneActor.offscreenX(direction)
                val worldX = actor.worldX
                val worldZ = actor.worldZ
                // run to the level edge first when the actor is still inside it
                if ((offscreenX - edgeX) * sign > 0f && sign * (edgeX - worldX) > 0f) {
                    add(MoveToScript(Point2(edgeX, worldZ)))
                    add(MoveAnimationScript("run"))
                }
                // Queued after the edge walk, so the final move off screen starts from the level
                // edge.
                addCallback { onExitComplete() }
            }
        }
    }
}
