// Stand-in for the landscape host's text field factory.
package text

object TextFieldFactory {
    fun create(style: TextStyle): TextField {
        return TextField(style)
    }
}
