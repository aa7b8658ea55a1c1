// Stand-in for the landscape host's actor support installer (records the container only).
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObjectContainer

object ActorSupport {
    private val installed = ArrayList<DisplayObjectContainer>()

    fun install(container: DisplayObjectContainer) {
        if (installed.none { it === container }) {
            installed.add(container)
        }
    }
}
