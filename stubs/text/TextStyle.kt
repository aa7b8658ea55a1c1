// Stand-in for the landscape host's text style.
package text

import font.Font

class TextStyle(val font: Font, val size: Int)
