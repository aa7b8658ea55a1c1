// Stand-in for the landscape host's vector-art clips: there is no art, so named clips appear on demand.
package scenery

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A clip of the landscape's art. The art library is absent, so asking for a child clip by name
 * finds it, or creates an empty one with that name (as the art would have had it).
 */
class ArtContainer : Container() {
    override fun getChildByName(name: String): DisplayObject {
        val existing = super.getChildByName(name)
        if (existing != null) return existing
        val created = ArtContainer()
        created.name = name
        addChild(created)
        return created
    }
}
