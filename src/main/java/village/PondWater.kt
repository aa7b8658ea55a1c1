/*
 * A pond water part whose waves follow the weather. Amplitude comes from a curve over the absolute
 * wind speed and is zero when frozen, while speed maps the wind linearly. createSheets sizes the
 * surface from fixed bounds times the vector scale and sets up the main motion sheet plus, when
 * enabled, a narrower secondary one. updateMainSheet and updateSheet refresh amplitude and speed,
 * with the secondary amplitude raised 2.5 times. attachToReflection points the surface's
 * reflection at a sibling named topReflection when one exists.
 */
package village

import core.App
import curve.Curve
import curve.CurvePoint
import hash.NameHash
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import util.MathUtil
import water.MotionSheet
import water.WaterPart
import water.WaterType

class PondWater : WaterPart("pond_water/water_part", null) {
    private val amplitudeCurve: Curve = run {
        val points = arrayOf(
            CurvePoint(0.0f, 0.002f),
            CurvePoint(10.0f, 0.004f),
            CurvePoint(15.0f, 0.001f)
        )
        Curve(points)
    }

    init {
        setType(WaterType.POND)
    }

    /**
     * Example: wind -10 reads the curve at 10, which gives 0.004, then times 0.03 gives 0.00012.
     */
    private fun computeAmplitude(): Float {
        val windPower = getWeatherState().getWindSpeed()
        val frozen = isFrozen()
        if (frozen) return 0.0f
        val curveValue = amplitudeCurve.evaluate(Math.abs(windPower))
        return curveValue * 0.03f
    }

    private fun computeSpeed(): Float {
        // Wind 0 to 20 either way maps to speed 0.4 to 0.7, so wind 10 or -10 gives 0.55.
        return MathUtil.mapRange(Math.abs(getWeatherState().getWindSpeed()), 0.0f, 20.0f, 0.4f, 0.7f)
    }


    override fun createSheets() {
        val s = getVectorScale()
        // The static bounds are unscaled. Multiplying each by the vector scale gives the surface
        // rectangle, so scale 2 gives 660 by 80 at the origin.
        val offset = bounds.getX() * s
        val top = bounds.getY() * s
        val width = bounds.getWidth() * s
        val height = bounds.getHeight() * s
        val brr = Rectangle(offset, top, width, height)
        getSurface().setBounds(brr)
        setZRange(1040f, 1140f)

        val atlas = App.getInstance().getResources().getLandscapeResources().getWaterAtlas()
        val msheet = MotionSheet(atlas)
        val sheet = getSurface()
        sheet.setMainSheet(msheet)
        msheet.setWaveStep(5f * s)
        msheet.periodMs = 1800L
        msheet.waveCount = 120f
        msheet.setMaxWaves(120f)
        msheet.setHeight(210f * s)
        msheet.setX(165f * s)
        msheet.setWidth(330f * s)
        msheet.setNearZ(300f)
        msheet.setFarZ(920f)

        if (hasSecondarySheet) {
            val q = createSecondarySheet(msheet)
            q.setWidth(40f * s)
            q.setFarZ(920f)
            q.waveCount = 20f
            getSurface().setSecondarySheet(q)
        }
    }

    override fun updateSheet(msheet: MotionSheet) {
        msheet.setAmplitude(computeAmplitude() * 2.5f)
        msheet.setSpeed(computeSpeed())
    }

    override fun updateMainSheet() {
        // Needs createSheets to have set a main sheet first. Without one this throws
        // IllegalStateException.
        val msheet: MotionSheet = getSurface().getMainSheet() ?: throw IllegalStateException("Required value was null.")
        msheet.setAmplitude(computeAmplitude())
        msheet.setSpeed(computeSpeed())
    }

    companion object {
        private val bounds = Rectangle(0f, 0f, 330f, 40f)
    }

    override fun attachToReflection() {
        super.attachToReflection()
        val water =
            requireNotNull(displayObject)
        val parent = water.requireParent()
        val id = NameHash.of("topReflection")
        var topReflection: DisplayObject? = null
        // Takes the first sibling whose name hash matches. Without a match, the reflection source
        // and z stay unchanged.
        for (c in parent.getChildren()) {
            if (c.nameHash == id) {
                topReflection = c
                break
            }
        }
        if (topReflection != null) {
            getSurface().setReflectionSource(topReflection)
            setReflectionZ(1140f)
        }
    }
}
