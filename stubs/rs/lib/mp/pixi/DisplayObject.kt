// Stand-in for the landscape host's DisplayObject: a node of the display tree.
package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * A node of the display tree: name and name hash, parent, stage, visibility, scale and a colour
 * transform. Nothing is drawn. Both call styles are offered, e.g. `o.isVisible = v` and
 * `o.setVisible(v)`.
 *
 * [nameHash] is `name.hashCode()` (Kotlin/Java `String.hashCode`), 0 for no name.
 */
open class DisplayObject {
    var name: String? = null
        set(value) {
            field = value
            nameHash = value?.hashCode() ?: 0
        }

    var nameHash: Int = 0
        private set

    var parent: DisplayObjectContainer? = null
        internal set

    /** The stage this object is on, or null while it is not attached to one. */
    var stage: Stage? = null
        internal set

    open var isVisible: Boolean = true
    var scale: Float = 1f

    /** The turn of the object around its pivot, in radians (clockwise). */
    var rotation: Float = 0f
    var alpha: Float = 1f
    var isInteractive: Boolean = false
    var hitRect: Rectangle? = null
    var isFlipX: Boolean = false

    val onTap = Signal<RsMotionEvent>()

    private var colorTransform: FloatArray? = null

    var isDisposed: Boolean = false
        private set

    @JvmName("setNameFn")
    fun setName(value: String?) {
        name = value
    }

    @JvmName("getNameFn")
    fun getName(): String? = name

    @JvmName("setVisibleFn")
    fun setVisible(value: Boolean) {
        isVisible = value
    }

    @JvmName("setScaleFn")
    fun setScale(value: Float) {
        scale = value
    }

    @JvmName("getScaleFn")
    fun getScale(): Float = scale

    @JvmName("setAlphaFn")
    fun setAlpha(value: Float) {
        alpha = value
    }

    @JvmName("setInteractiveFn")
    fun setInteractive(value: Boolean) {
        isInteractive = value
    }

    @JvmName("isDisposedFn")
    fun isDisposed(): Boolean = isDisposed

    fun requireParent(): DisplayObjectContainer {
        return parent ?: throw IllegalStateException("parent missing, name=$name")
    }

    /**
     * The colour transform, 8 floats: red, green, blue, alpha multipliers then the four offsets.
     * It is created as the identity on first request.
     */
    fun requestColorTransform(): FloatArray {
        val ct = colorTransform
        if (ct != null) return ct
        val created = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        colorTransform = created
        return created
    }

    fun setColorTransform(ct: FloatArray?) {
        colorTransform = ct?.copyOf()
    }

    fun applyColorTransform() {
    }

    /**
     * Removes the object from its parent (which runs the stage-removed hooks), then marks it
     * disposed and calls [doDispose]. A second call does nothing.
     */
    open fun dispose() {
        if (isDisposed) return
        parent?.removeChild(this)
        isDisposed = true
        doDispose()
    }

    protected open fun doDispose() {
    }

    /** Called when the object has been put on a stage (after its parent, before its children). */
    protected open fun doStageAdded() {
    }

    /** Called when the object is about to leave the stage (after its children). */
    protected open fun doStageRemoved() {
    }

    internal open fun hostAttachStage(newStage: Stage) {
        stage = newStage
        doStageAdded()
    }

    internal open fun hostDetachStage() {
        doStageRemoved()
        stage = null
    }
}
