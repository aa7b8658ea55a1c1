// Stand-in for the landscape host's wave sheet of a water surface (kept as data; nothing is drawn).
package water

import rs.lib.mp.pixi.TextureAtlas

class MotionSheet(val atlas: TextureAtlas) {
    var periodMs: Long = 1000L
    var waveCount: Float = 0f

    private var waveStep = 0f
    private var maxWaves = 0f
    private var height = 0f
    private var x = 0f
    private var width = 0f
    private var nearZ = 0f
    private var farZ = 0f
    private var amplitude = 0f
    private var speed = 0f

    fun setWaveStep(value: Float) {
        waveStep = value
    }

    fun setMaxWaves(value: Float) {
        maxWaves = value
    }

    fun setHeight(value: Float) {
        height = value
    }

    fun setX(value: Float) {
        x = value
    }

    fun setWidth(value: Float) {
        width = value
    }

    fun setNearZ(value: Float) {
        nearZ = value
    }

    fun setFarZ(value: Float) {
        farZ = value
    }

    fun setAmplitude(value: Float) {
        amplitude = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    /** Host side: the values last set, for inspection. */
    fun getAmplitude(): Float = amplitude

    fun getSpeed(): Float = speed

    /** A copy of this sheet's settings, e.g. as the start of a secondary sheet. */
    fun copy(): MotionSheet {
        val c = MotionSheet(atlas)
        c.periodMs = periodMs
        c.waveCount = waveCount
        c.waveStep = waveStep
        c.maxWaves = maxWaves
        c.height = height
        c.x = x
        c.width = width
        c.nearZ = nearZ
        c.farZ = farZ
        c.amplitude = amplitude
        c.speed = speed
        return c
    }
}
