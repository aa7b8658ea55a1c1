// Stand-in for the landscape host's water surface: the sheets and the reflection source.
package water

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle

class WaterSurface internal constructor() {
    private var bounds: Rectangle? = null
    private var mainSheet: MotionSheet? = null
    private var secondarySheet: MotionSheet? = null
    private var reflectionSource: DisplayObject? = null

    fun setBounds(value: Rectangle) {
        bounds = value
    }

    fun setMainSheet(value: MotionSheet?) {
        mainSheet = value
    }

    fun getMainSheet(): MotionSheet? = mainSheet

    fun setSecondarySheet(value: MotionSheet?) {
        secondarySheet = value
    }

    fun getSecondarySheet(): MotionSheet? = secondarySheet

    fun setReflectionSource(value: DisplayObject?) {
        reflectionSource = value
    }
}
