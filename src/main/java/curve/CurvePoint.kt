package curve

/**
 * One point (x, y) of a [Curve].
 */
class CurvePoint(val x: Float, val y: Float)
