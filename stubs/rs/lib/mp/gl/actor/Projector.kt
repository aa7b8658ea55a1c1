// Stand-in for the landscape host's projector: a simple perspective from world to screen.
package rs.lib.mp.gl.actor

/**
 * The scale at depth z is `scale × focalLength / (focalLength + z)`. Screen x is centerX plus
 * world x times that scale; screen y is horizonY plus (cameraHeight − world y) times that scale.
 */
class Projector(
    var scale: Float = 1f,
    var centerX: Float = 540f,
    var horizonY: Float = 600f,
    var cameraHeight: Float = 200f,
    var focalLength: Float = 1000f
) {
    fun getScale(z: Float): Float {
        return scale * focalLength / (focalLength + z)
    }

    fun worldToScreenX(x: Float, z: Float): Float {
        return centerX + x * getScale(z)
    }

    fun worldToScreenY(y: Float, z: Float): Float {
        return horizonY + (cameraHeight - y) * getScale(z)
    }

    fun screenToWorldX(screenX: Float, z: Float): Float {
        return (screenX - centerX) / getScale(z)
    }
}
