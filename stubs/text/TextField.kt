// Stand-in for the landscape host's text field (kept as data; nothing is drawn).
package text

import rs.lib.mp.pixi.DisplayObject

/** The size is estimated from the text: 0.6 × font size per character, 1.2 × font size high. */
class TextField internal constructor(val style: TextStyle) : DisplayObject() {
    private var text = ""
    private var x = 0f
    private var y = 0f
    private var color = 0

    fun setText(value: String) {
        text = value
    }

    fun setX(value: Float) {
        x = value
    }

    fun setY(value: Float) {
        y = value
    }

    fun setColor(value: Int) {
        color = value
    }

    fun getWidth(): Float {
        return text.length * style.size * 0.6f
    }

    fun getHeight(): Float {
        return style.size * 1.2f
    }
}
