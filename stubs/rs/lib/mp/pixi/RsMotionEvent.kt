// Stand-in for the landscape host's touch event.
package rs.lib.mp.pixi

class RsMotionEvent(val x: Float, val y: Float)
