/*
 * Picks a random intermediate stop between an actor and a LevelSpan target for the wrapped
 * SceneActions script. The stop lies a random distance ahead in the actor's facing direction, with
 * z interpolated linearly toward the target. It is returned as a LevelSpan with snap and fast set.
 */
package animal.script

import arena.ActorAnimal
import arena.LevelSpan
import scene.SceneActions
import base.DirectionUtils
import config.Flags
import kotlin.random.Random
import logging.ErrorLog
import rs.lib.mp.gl.actor.Actor

class WalkPathHelper(
    private val script: SceneActions
) {
    private var speedFactor = 0.1f

    val actor: Actor
        get() = script.actor

    // Picks a random intermediate stop on the way to the target, or null when no stop is needed.
    fun computeStopPoint(target: LevelSpan): LevelSpan? {
        // A zero speedFactor turns stops off completely.
        if (speedFactor == 0f) return null

        val x = actor.worldX
        var z = actor.worldZ

        val targetX = target.xFor(script.arenaActor.arenaInfo.width, actor.direction)
        val targetZ = target.zFor(actor as ActorAnimal)

        val dx = targetX - x
        // Targets closer than 250 along x get no stop.
        if (kotlin.math.abs(dx) < 250) return null
        // With speedFactor 0.1 the base is 200 / 0.1 = 2000, so the distance is (2000 - 50) * r +
        // 50, between 50 and 2000. At 0.01 or below, it ranges from 50 to 1000.
        val minDistance = Math.max(0f, (if (speedFactor > 0.01) 200f / speedFactor else 1000f) - 50f) * Random.nextFloat() + 50f

        val trueDistance = kotlin.math.abs(targetX - x)
        if (minDistance > trueDistance) return null
        // The stop is placed along the facing direction, not along the sign of dx.
        val stopX = x + DirectionUtils.sign(actor.direction) * minDistance
        // Linear z: from x 0, z 100 toward target 1000, 300, a stop at x 500 gets z 200.
        val stopZ = if (z == targetZ) z else z + (targetZ - z) * (stopX - x) / (targetX - x)

        // A stop z above 2000 is logged and the current z is kept; it throws only when Flags.debug
        // is set.
        if (stopZ > 2000) {
            ErrorLog.putFloat("stopZ", stopZ)
            ErrorLog.putFloat("x", x)
            ErrorLog.putFloat("z", z)
            ErrorLog.putFloat("targetX", targetX)
            ErrorLog.putFloat("targetZ", targetZ)
            ErrorLog.put("actor.name", actor.name)
            ErrorLog.note("Unexpectedly large stopZ")
            if (Flags.debug ) throw IllegalStateException("Unexpectedly large stopZ")
        } else {
            z = stopZ
        }

        val stopPoint = LevelSpan(stopX, z)
        stopPoint.snap = true
        stopPoint.fast = true
        return stopPoint
    }
}
