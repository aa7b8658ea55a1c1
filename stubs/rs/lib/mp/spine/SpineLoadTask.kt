// Stand-in for the landscape host's Spine loading task.
package rs.lib.mp.spine

import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.Renderer

/**
 * Loads a skeleton from the [SpineSkeletonRegistry] (there are no files): the skeleton name is the
 * first skeleton path without its folder and ".skel". The task finishes on the next frame step
 * after [start], never synchronously, with [obj] a new (not playing) [SpineObject] holding that
 * skeleton; it fails when the registry marks the skeleton missing.
 */
open class SpineLoadTask(
    val renderer: Renderer,
    val manager: SpineManager?,
    val path: String,
    val atlasName: String,
    val skelPaths: Array<String>
) : Task() {
    var texturePath: String? = null

    var obj: SpineObject? = null
        private set

    val skeletonName: String
        get() = skelPaths.firstOrNull()?.substringAfterLast('/')?.removeSuffix(".skel")
            ?: path.substringAfterLast('/').removeSuffix(".zip")

    @JvmName("setTexturePathFn")
    fun setTexturePath(value: String) {
        texturePath = value
    }

    override fun doStart() {
        renderer.threadController.postNextStep { load() }
    }

    private fun load() {
        if (isFinished) return
        val data = SpineSkeletonRegistry.get(skeletonName)
        if (data.isMissing) {
            log("SpineLoadTask: skeleton \"$skeletonName\" missing in $path")
            done(false)
            return
        }
        val loaded = SpineObject(renderer, manager)
        loaded.hostLoad(data)
        obj = loaded
        done(true)
    }
}
