// Stand-in for the landscape host's Spine texture (no pixels; only the loaded flag).
package rs.lib.mp.spine

class SpineTexture internal constructor() {
    var isLoaded = true
        internal set
}
