package app.scene

/**
 * The walking line of a level: the depth (world z) actors of that level walk at.
 */
class Route(val z: Float)
