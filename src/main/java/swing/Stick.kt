package swing

import core.Platform
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.sin

/**
 * A pendulum hung from the top of [mc]: it swings around its rest angle [restAngle] (radians,
 * set by the wind), losing a share of its speed every step after [gamma], and turns [mc] to its
 * current angle. It steps itself on the main thread, 30 times a second, until [dispose].
 */
class Stick(private val mc: DisplayObject?) {
    /** The length of the string in decimetres; a longer stick swings more slowly. */
    var length = 8f

    /** The share of the angular speed kept from one step to the next. */
    var gamma = 0.98f

    /** The angle the pendulum comes to rest at. */
    var restAngle = 0f

    /** The current angle. */
    var angle = 0f
        private set

    private var angularSpeed = 0f
    private var disposed = false

    init {
        schedule()
    }

    fun dispose() {
        disposed = true
    }

    private fun schedule() {
        Platform.getMainThread().postDelayed({ step() }, STEP_MS)
    }

    private fun step() {
        if (disposed) return
        val dt = STEP_MS / 1000f
        // The restoring pull of gravity toward the rest angle: g / L · sin(rest - angle).
        val acceleration = GRAVITY_DM / length * sin(restAngle - angle)
        angularSpeed = (angularSpeed + acceleration * dt) * gamma
        angle += angularSpeed * dt
        mc?.rotation = angle
        schedule()
    }

    companion object {
        private const val STEP_MS = 33L

        /** Gravity in decimetres per second squared. */
        private const val GRAVITY_DM = 98.1f
    }
}
