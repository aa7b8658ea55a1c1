// Stand-in for the landscape host's scenery part: a piece of a landscape bound to an art clip.
package scenery

import context.ContextDelta
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.context.applyColorTransform
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * A node of a landscape's scenery tree. On attach it finds its clip [mc] by [path] (segments
 * separated by "/") in its parent's clip, or in the landscape's scenery root for a root part, then
 * runs [doAttach], then attaches its children; so a parent's doAttach runs before its children's.
 * Context changes arrive as [doOnUpdate] (parent first); [doStart] follows the first full update.
 * On detach the children go first, then [doDetach].
 */
open class LandscapePart(val path: String) {
    private val childList = ArrayList<LandscapePart>()
    private var owner: Landscape? = null
    private var clip: DisplayObject? = null

    val children: List<LandscapePart>
        get() = childList

    var parent: LandscapePart? = null
        private set

    /** The landscape this part is attached to. */
    val landscapeActor: Landscape
        get() = checkNotNull(owner) { "LandscapePart \"$path\" is not attached" }

    val landscape: Landscape
        get() = landscapeActor

    /** The part's clip while attached, otherwise null. */
    val mc: DisplayObject?
        get() = clip

    fun add(part: LandscapePart) {
        check(part.parent == null) { "part \"${part.path}\" already has a parent" }
        part.parent = this
        childList.add(part)
        val landscape = owner
        if (landscape != null) {
            part.hostAttach(landscape, requireContainer())
            part.hostUpdate(ContextDelta(all = true))
            part.hostStart()
        }
    }

    fun requireContainer(): ArtContainer {
        return clip as? ArtContainer ?: throw IllegalStateException("LandscapePart \"$path\" has no container clip")
    }

    /** Tints [ob] for its [distance] under the light layer [name] of the context. */
    fun applyLightColor(ob: DisplayObject, distance: Float, name: String) {
        val ct = ob.requestColorTransform()
        landscape.context.applyColorTransform(ct, distance, name)
        ob.applyColorTransform()
    }

    /** Tints [ob] for its [distance] under the daylight of the context. */
    fun applyColor(ob: DisplayObject, distance: Float) {
        val ct = ob.requestColorTransform()
        landscape.context.applyColorTransform(ct, distance)
        ob.applyColorTransform()
    }

    open fun doAttach() {
    }

    open fun doDetach() {
    }

    open fun doStart() {
    }

    open fun doOnUpdate(delta: ContextDelta) {
    }

    internal fun hostAttach(landscape: Landscape, container: ArtContainer) {
        owner = landscape
        var found: DisplayObject = container
        for (segment in path.split('/').filter { it.isNotEmpty() }) {
            found = (found as? ArtContainer)?.getChildByName(segment)
                ?: throw IllegalStateException("clip \"$segment\" of \"$path\" is not a container")
        }
        clip = found
        doAttach()
        for (child in childList.toList()) {
            child.hostAttach(landscape, requireContainer())
        }
    }

    internal fun hostUpdate(delta: ContextDelta) {
        if (owner == null) return
        doOnUpdate(delta)
        for (child in childList.toList()) {
            child.hostUpdate(delta)
        }
    }

    internal fun hostStart() {
        if (owner == null) return
        doStart()
        for (child in childList.toList()) {
            child.hostStart()
        }
    }

    internal fun hostDetach() {
        if (owner == null) return
        for (child in childList.asReversed().toList()) {
            child.hostDetach()
        }
        doDetach()
        owner = null
        clip = null
    }
}
