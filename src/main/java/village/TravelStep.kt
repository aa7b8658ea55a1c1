package village

import script.Actor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A step that moves its actor in a straight line to the world point ([x], [y], [z]) at [speed]
 * world units per second, facing the way it goes, and finishes there. A [flutter] above zero
 * bobs the actor up and down by that much around the line, as flying things do.
 */
class TravelStep(
    private val x: Float,
    private val y: Float,
    private val z: Float,
    private val speed: Float,
    private val flutter: Float = 0f
) : Actor() {
    private var lineY = 0f
    private var phase = 0f

    private val mover: LandscapeActor
        get() = checkNotNull(performer)

    override fun start() {
        require(speed > 0f) { "speed must be positive, speed=$speed" }
        lineY = mover.worldY
        val dx = x - mover.worldX
        if (abs(dx) > 1f) {
            mover.direction = if (dx < 0f) 1 else 2
        }
    }

    override fun update2(dt: Float) {
        val a = mover
        val dx = x - a.worldX
        val dy = y - lineY
        val dz = z - a.worldZ
        val distance = sqrt(dx * dx + dy * dy + dz * dz)
        val stepLength = speed * dt
        if (distance <= stepLength) {
            a.worldX = x
            a.worldY = y
            a.worldZ = z
            finish()
            return
        }
        val k = stepLength / distance
        a.worldX += dx * k
        lineY += dy * k
        a.worldZ += dz * k
        phase += dt * FLUTTER_HZ * 2f * PI.toFloat()
        a.worldY = lineY + flutter * sin(phase)
    }

    companion object {
        private const val FLUTTER_HZ = 1.5f
    }
}
