// Stand-in for the landscape host's water part: a scenery part with a wave surface driven by the wind.
package water

import context.ContextDelta
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObject
import scenery.LandscapePart
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.WeatherState

/**
 * On attach it calls [createSheets], then [attachToReflection], then updates the sheets
 * ([updateMainSheet], and [updateSheet] for the secondary sheet). It updates them again on every
 * wind change and on full or season context updates. Water is frozen in winter.
 */
open class WaterPart(path: String, val reflectionPath: String?) : LandscapePart(path) {
    private var type = WaterType.POND
    private val surface = WaterSurface()
    private var nearZ = 0f
    private var farZ = 0f
    private var reflectionZ = Float.NaN

    /** Whether [createSheets] should add a secondary sheet. */
    var hasSecondarySheet = false

    /** The part's clip while attached. */
    val displayObject: DisplayObject?
        get() = mc

    private val windListener: (DeltaEvent) -> Unit = { updateSheets() }

    fun setType(value: WaterType) {
        type = value
    }

    fun setZRange(near: Float, far: Float) {
        nearZ = near
        farZ = far
    }

    fun setReflectionZ(z: Float) {
        reflectionZ = z
    }

    fun getVectorScale(): Float {
        return landscape.getLandscapeView().getVectorScale()
    }

    fun getWeatherState(): WeatherState {
        return landscape.getHost().getModel().getWeather().current
    }

    fun isFrozen(): Boolean {
        return landscape.context.getSeason().getId() == "winter"
    }

    fun getSurface(): WaterSurface = surface

    fun createSecondarySheet(main: MotionSheet): MotionSheet {
        return main.copy()
    }

    open fun createSheets() {
    }

    open fun updateSheet(msheet: MotionSheet) {
    }

    open fun updateMainSheet() {
    }

    open fun attachToReflection() {
    }

    override fun doAttach() {
        createSheets()
        attachToReflection()
        updateSheets()
        landscape.getHost().getWind().onChange.add(windListener)
    }

    override fun doDetach() {
        landscape.getHost().getWind().onChange.remove(windListener)
    }

    override fun doOnUpdate(delta: ContextDelta) {
        if (delta.all || (delta is LandscapeContextDelta && delta.season)) {
            updateSheets()
        }
    }

    private fun updateSheets() {
        if (surface.getMainSheet() != null) {
            updateMainSheet()
        }
        surface.getSecondarySheet()?.let { updateSheet(it) }
    }
}
