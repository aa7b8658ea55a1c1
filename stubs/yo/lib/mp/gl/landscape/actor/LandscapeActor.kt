// Stand-in for the landscape host's LandscapeActor: an actor living in a landscape.
package yo.lib.mp.gl.landscape.actor

import geom.Vector2
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Projector
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Ticker
import script.Actor as Script
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An [Actor] of a landscape. It gets [doAdded]/[doRemoved] when it enters or leaves the
 * landscape's stage and [doPlayChange] when the landscape starts or stops playing. While it has a
 * [ticker] and the landscape plays, it moves by [vx] world units per second along x. It holds the
 * [script] it runs.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val landscape: Landscape
        get() = landscapeView.landscape

    val context: LandscapeContext
        get() = landscape.context

    /** The actor's bounds in actor scale; [Rectangle.onChange] fires when they change. */
    val bounds = Rectangle()
    var toDisposeOnExit = true

    /** Horizontal velocity in world units per second, applied every tick. */
    var vx = 0f

    /** A depth used for z-ordering instead of worldZ; NaN means worldZ is used. */
    var pseudoZ = Float.NaN
    var zScale = 1f
    var isProjected = true
        private set
    var isZOrderUpdateEnabled = false
        private set

    var script: Script? = null

    var ticker: Ticker? = null
        set(value) {
            if (field === value) return
            field?.onTick?.remove(tickMove)
            field = value
            value?.onTick?.add(tickMove)
        }

    private val tickMove: (Float) -> Unit = { dt -> moveByVelocity(dt) }

    /** True while the landscape plays. */
    val isPlay: Boolean
        get() = landscape.isPlay

    /** The landscape's projector while the actor is on the stage, otherwise null. */
    val projector: Projector?
        get() = if (stage != null) landscape.getProjector() else null

    var screenX: Float
        get() = projector?.worldToScreenX(worldX, worldZ) ?: worldX
        set(value) {
            val p = projector
            worldX = p?.screenToWorldX(value, worldZ) ?: value
        }

    /** The actor scale times the projection scale at its depth. */
    val screenScale: Float
        get() = scale * (projector?.getScale(worldZ) ?: 1f)

    /** The world position in the x/y plane (bone positions are added to it). */
    val worldPositionXY: Vector2
        get() = Vector2(worldX, worldY)

    fun setWorldPositionXZ(position: Vector2) {
        val coords = position.getCoords()
        worldX = coords[0]
        worldZ = coords[1]
    }

    @JvmName("setScreenXFn")
    fun setScreenX(value: Float) {
        screenX = value
    }

    @JvmName("setPseudoZFn")
    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    @JvmName("getScriptFn")
    fun getScript(): Script? = script

    @JvmName("setScriptFn")
    fun setScript(value: Script?) {
        script = value
    }

    fun setProjected(value: Boolean) {
        isProjected = value
    }

    fun setZOrderUpdateEnabled(value: Boolean) {
        isZOrderUpdateEnabled = value
    }

    /**
     * Cancels the running script, then runs [script] on this actor. When it ends, it is cleared
     * from [script] (unless another one has replaced it) and [onFinish] is called.
     */
    open fun runScript(script: Script, onFinish: ((Script) -> Unit)? = null) {
        this.script?.cancel()
        this.script = script
        script.runOn(this) {
            if (this.script === script) {
                this.script = null
            }
            onFinish?.invoke(script)
        }
    }

    open fun doAfterHitRectChange() {
    }

    /** Called when the actor has been put on the landscape's stage. */
    protected open fun doAdded() {
    }

    /** Called when the actor is about to leave the landscape's stage. */
    protected open fun doRemoved() {
    }

    /** Called on the actors on stage when the landscape starts ([isPlay] true) or stops playing. */
    protected open fun doPlayChange(play: Boolean) {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        doAdded()
    }

    override fun doStageRemoved() {
        doRemoved()
        super.doStageRemoved()
    }

    /** Cancels the running script and stops ticking, then disposes the display objects. */
    override fun dispose() {
        if (isDisposed) return
        ticker = null
        val running = script
        script = null
        running?.cancel()
        super.dispose()
    }

    internal fun hostPlayChange() {
        doPlayChange(isPlay)
    }

    private fun moveByVelocity(dt: Float) {
        if (vx == 0f || isDisposed || !isPlay) return
        worldX += vx * dt
    }
}
