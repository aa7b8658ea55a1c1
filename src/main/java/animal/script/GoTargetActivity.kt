/*
 * Moves an animal to a LevelSpan target. runActivity makes the actor shown and visible. It then
 * places the actor directly (flag bit 1 or skipTransition), turns it toward a non-fixed target,
 * or, for a fixed target, queues leaving the current level, an optional enter delay, relocation
 * and a MoveToScript to the target's placement. decideNextStep picks a random out-direction, runs
 * the target's ArenaActivity and then changes level or turns. onStart marks activityId as the
 * actor's going activity, and onFinish removes the debug sprite.
 */
package animal.script

import app.village.move.MoveToScript
import app.village.move.PlayMotionScript
import app.village.move.SetStepScript
import arena.Acceptance
import arena.LevelRoute
import arena.LevelSpan
import scene.SceneActions
import base.DirectionUtils
import config.Flags
import geom.Vector2 as Point
import kotlin.math.abs
import landscape.spine.SpineLandscapeActor
import levels.VillageLevels
import logging.ErrorLog
import rs.core.formatStackTrace
import rs.lib.mp.gl.actor.Actor
import random.Randoms
import village.ArenaActivity
import village.Sprite

class GoTargetActivity(private val target: LevelSpan): AnimalWalkScript("goTarget") {
    /**
     * When true, runActivity places the actor on the target and decides the next step at once
     * instead of walking there; setPhase sets it.
     */
    var skipTransition = false
    private var verbose = Flags.verbose
    @set:JvmName("motionValue") var motion = "walk"
    /**
     * Lazy so that onFinish can test isInitialized and avoid creating a sprite just to remove it.
     */
    private val lazySprite = lazy { Sprite(actorDescriptor) }

    /**
     * Direction 3 or 4 queues a TransitionActivity, after refusing up from BACKYARD or down from
     * ABOVE_ROAD. Any other new direction queues an instant TurnActivity. The same direction adds
     * nothing. If arenaActor is not an Animal, a level-change direction falls to the turn branch.
     */
    private fun transitionTo(direction: Int) {
        // Throws IllegalStateException when the animal's route has the NONE level type.
        check(animal.route.levelType != LevelRoute.LevelId.NONE.get())
        val a = arenaActor
        val animal = if (a is Animal) a else null

        when {
            animal != null && DirectionUtils.isLevelChange(direction) -> {
                // 3 is up, 4 is down
                if (direction == 3) {
                    if (animal.route.levelType == VillageLevels.LevelType.BACKYARD) {
                        ErrorLog.put("animal.name", animal.name)
                        ErrorLog.put("target", target.toString())
                        throw IllegalStateException("up from backyard")
                    }
                } else if (direction == 4) {
                    if (animal.route.levelType == VillageLevels.LevelType.ABOVE_ROAD) {
                        ErrorLog.put("animal.name", animal.name)
                        throw IllegalStateException("down from above_road")
                    }
                }
                // animal moves to another level
                addActivity(TransitionActivity(direction))
            }
            direction != currentDirection -> addInstantActivity(TurnActivity(direction))
        }
    }

    private val sprite: Sprite get() = lazySprite.value

    override fun acceptActivity(activityId: String) = Acceptance.PASS

    override fun onActivityStep() {
        decideNextStep()
    }

    private fun decideNextStep() {
        // Keeps only the options that accept the current direction. direction is null when pick
        // yields nothing, and the steps below then skip the transition.
        val outDirections = target.options.filter { it.accepts(currentDirection) }
        val direction = Randoms.pick(outDirections.toTypedArray())?.direction

        // Repeats the backyard and above_road guards of transitionTo with more log context, so the
        // error is raised before the target's activity is created or run.
        when (direction) {
            3 -> if (animal.route.levelType == VillageLevels.LevelType.BACKYARD) {
                ErrorLog.put("animal.name", animal.name)
                ErrorLog.put("target.level", target.levelId.label)
                ErrorLog.put("target", target.toString())
                ErrorLog.put("direction", DirectionUtils.label(currentDirection))
                // Produces text such as ", a, b", with a leading separator before every option.
                var outDirectionsInfo = ""
                for (it in target.options) {
                    outDirectionsInfo += ", $it"
                }
                ErrorLog.put("outDirections", outDirectionsInfo)
                throw IllegalStateException("up from backyard")
            }
            4 -> if (animal.route.levelType == VillageLevels.LevelType.ABOVE_ROAD) {
                ErrorLog.put("animal.name", animal.name)
                ErrorLog.put("target.level", target.levelId.label)
                ErrorLog.put("target", target.toString())
                ErrorLog.put("direction", DirectionUtils.label(currentDirection))
                var outDirectionsInfo = ""
                for (it in target.options) {
                    outDirectionsInfo += ", $it"
                }
                ErrorLog.put("outDirections", outDirectionsInfo)
                throw IllegalStateException("down from above_road")
            }
        }
        target.let {
            // A target that is not an ArenaActivity has nothing to run: transition if a direction
            // was picked, then finish.
            if (it !is ArenaActivity) {
                if (direction != null) {
                    transitionTo(direction)
                }
                finish()
                return
            }

            // A non-exitable target finishes only when a direction exists; with none, the script
            // returns without finishing.
            if (!it.isExitable) {
                if (direction != null) {
                    transitionTo(direction)
                    finish()
                }
                return
            }

            // A target bound to a level must match the animal's current route level, or
            // construction of the activity is refused with both ids in the message.
            if (target.levelId != LevelRoute.LevelId.NONE.get()) {
                val arenaActor = arenaActor
                val animal = if (arenaActor is Animal) arenaActor else null
                if (animal != null && target.levelId != animal.route.levelType) {
                    val message = "target.levelId=${target.levelId} mismatch to s.level.id=${animal.route.levelType}, target=${it::class}"
                    throw IllegalStateException(message)
                }
            }
            val activity = it.createActivity(animal)

            (activity as? SceneActions)?.inheritedFlags = flags

            // The transition and finish are deferred until the target's activity reports done, so
            // the animal leaves only after that activity.
            activity.onDone {
                if (direction != null) {
                    transitionTo(direction)
                }
                finish()
            }

            addActivity(activity)
        }
    }

    /**
     * Checks the target z whenever the actor is assigned: above 2000 logs the target, z, name and
     * construction stack, then throws.
     */
    override var actor: Actor
        get() = super.actor
        set(value) {
            super.actor = value
            val z = target.zFor(arenaActor)
            if (z > 2000f) {
                ErrorLog.put("target", target.toString())
                ErrorLog.putFloat("resolvedZ", z)
                ErrorLog.put("actor.name", actor.name)
                constructionStack?.let { ErrorLog.put("construction stack", formatStackTrace(it)) }
                throw IllegalStateException("Unexpectedly large z")
            }
        }

    override fun onFinish() {
        if (lazySprite.isInitialized()) sprite.parent?.removeChild(sprite)
    }

    override fun runActivity() {
        val arenaActor = arenaActor
        if (!arenaActor.isShown) {
            arenaActor.activate()
        }
        if (!arenaActor.isVisible) {
            arenaActor.isVisible = true
        }

        // Bit 1 of the inherited flags skips the approach the same way skipTransition does.
        val byPass = flags and 1u
        if (byPass != 0u || skipTransition) {
            target.placeOn(arenaActor)
            decideNextStep()
            return
        }

        // A non-fixed target only needs the right facing: stand and turn, then return.
        // decideNextStep runs here only when the facing already matches.
        if (!target.isFixed) {
            if (actor.direction != target.direction) {
                addInstantActivity(animal.createPoseActivity(Pose.STAND))
                addInstantActivity(TurnActivity(target.direction))
                return
            }
            decideNextStep()
            return
        }

        // The target is on another level, so the animal first walks off its current level.
        if (target.levelId != LevelRoute.LevelId.NONE.get() && target.levelId != animal.levelId) {
            // leave level
            addInstantActivity(animal.createPoseActivity(Pose.STAND))
            var direction = animal.direction
            // Turns back when the opposite exit is more than 100 closer: worldX 300, targetX(dir)
            // 1000 and targetX(flipped) 0 give 300 + 100 < 700, so it flips.
            if (abs(animal.worldX - animal.targetX(DirectionUtils.flip(direction))) + 100f < abs(animal.worldX - animal.targetX(direction))) {
                direction = DirectionUtils.flip(direction)
                addInstantActivity(TurnActivity(direction))
            }
            addInstantActivity(PlayMotionScript(motion))
            addInstantActivity(MoveToScript(Point(animal.targetX(direction), animal.worldZ)))
            // Hides the animal once it has reached the exit x.
            addFinishCallback {
                animal.isVisible = false
            }

            val enterDelay = animal.getEnterDelay(target.levelId)
            // A delay of 0 means the animal appears on the new level without waiting.
            if (enterDelay != 0L) {
                waitFor(enterDelay)
            }

            // appear on target level
            addFinishCallback {
                // The check runs before levelId is overwritten, so any animal named "cat" whose
                // level differs from the target throws here.
                if (animal.levelId != target.levelId && animal.name == "cat") {
                    throw IllegalStateException("Unexpected cat level change")
                }
                animal.levelId = target.levelId
                // The direction is set before worldX uses it: flipping twice puts the animal at
                // targetX(direction), the same exit side it left by, now facing inward.
                animal.direction = DirectionUtils.flip(direction)
                animal.worldX = animal.targetX(DirectionUtils.flip(animal.direction))
            }
        }

        // Inertia is cleared before the final move so the approach starts without leftover motion.
        inertia.set(SpineLandscapeActor.Inertia.NO_INERTIA)
        // The placement pair holds the x in first and the frame in second.
        val placement = target.getPlacement(animal)
        val frame = placement.second
        val x = placement.first
        val z = target.zFor(animal)

        // add final activities
        addInstantActivity(animal.createPoseActivity(Pose.STAND))
        addInstantActivity(PlayMotionScript(this.motion))
        // The move copies the target's speed, acceleration, friction, limit and frame.
        val moveToScript = MoveToScript(Point(x, z))
        moveToScript.speed = target.speed
        moveToScript.accel = target.accel
        moveToScript.friction = target.friction
        moveToScript.limit = target.limit
        moveToScript.frame = frame

        addInstantActivity(moveToScript)
        addInstantActivity(SetStepScript(0))

        // In verbose mode, a sprite marks the destination, drawn one unit further in z.
        if (verbose) {
            actor.requireParent().addChild(sprite)
            sprite.setWorldPositionXZ(Point(x, z + 1f))
        }
    }

    private var activityId: String? = null

    /**
     * The gait of the walk ("walk", "run").
     */
    fun setMotion(value: String) {
        motion = value
    }

    /**
     * The activity the walk leads to: the animal is going to it from the start of the walk.
     */
    fun setActivityId(id: String) {
        activityId = id
    }

    /**
     * Phase 1 and on starts at the target (the approach is over): the animal is put there.
     */
    fun setPhase(phase: Int) {
        // Phase 0 or below walks the full approach; any higher phase sets skipTransition.
        skipTransition = phase >= 1
    }

    override fun onStart() {
        // Without an activity id, starting has no effect.
        val id = activityId ?: return
        val actor = arenaActor
        // Only an activity that is not already active is recorded, and any current activity is
        // reset first.
        if (!actor.isActivityActive(id)) {
            if (actor.hasActivity()) actor.resetActivity()
            actor.goingActivity = id
        }
    }
}
