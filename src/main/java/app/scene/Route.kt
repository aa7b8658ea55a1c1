package app.scene

/**
 * The walking line of a level: the depth (world z) actors of that level walk at.
 */
class Route(val worldZ: Float) {
    val z: Float
        get() = worldZ
}
