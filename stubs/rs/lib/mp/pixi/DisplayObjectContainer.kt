// Stand-in for the landscape host's DisplayObjectContainer: a display node with children.
package rs.lib.mp.pixi

/**
 * A display node with ordered children. Adding a child to a container that is on a stage puts the
 * child (and its subtree) on that stage, which runs the stage-added hooks; removing it runs the
 * stage-removed hooks. Disposing a container disposes its children.
 */
open class DisplayObjectContainer : DisplayObject() {
    private val childList = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = childList

    @JvmName("getChildrenFn")
    fun getChildren(): List<DisplayObject> = childList

    open fun addChild(child: DisplayObject) {
        require(child !== this) { "cannot add a container to itself" }
        check(!child.isDisposed) { "cannot add a disposed object, name=${child.name}" }
        child.parent?.removeChild(child)
        childList.add(child)
        child.parent = this
        val s = stage
        if (s != null) {
            child.hostAttachStage(s)
        }
    }

    open fun removeChild(child: DisplayObject) {
        if (child.parent !== this) return
        if (child.stage != null) {
            child.hostDetachStage()
        }
        childList.remove(child)
        child.parent = null
    }

    /** The first child with this name, or null. */
    open fun getChildByName(name: String): DisplayObject? {
        val hash = name.hashCode()
        return childList.firstOrNull { it.nameHash == hash && it.name == name }
    }

    /** The first object with this name in the subtree, depth first, or null. */
    fun getChildByNameOrNullRecursive(name: String): DisplayObject? {
        val hash = name.hashCode()
        for (child in childList) {
            if (child.nameHash == hash && child.name == name) return child
        }
        for (child in childList) {
            if (child is DisplayObjectContainer) {
                val found = child.getChildByNameOrNullRecursive(name)
                if (found != null) return found
            }
        }
        return null
    }

    /** Disposes every child; each leaves this container. */
    fun disposeChildren() {
        for (child in childList.toList()) {
            child.dispose()
            removeChild(child)
        }
    }

    override fun dispose() {
        if (isDisposed) return
        super.dispose()
        disposeChildren()
    }

    internal override fun hostAttachStage(newStage: Stage) {
        super.hostAttachStage(newStage)
        for (child in childList.toList()) {
            if (child.parent === this) {
                child.hostAttachStage(newStage)
            }
        }
    }

    internal override fun hostDetachStage() {
        for (child in childList.toList()) {
            if (child.stage != null) {
                child.hostDetachStage()
            }
        }
        super.hostDetachStage()
    }
}
