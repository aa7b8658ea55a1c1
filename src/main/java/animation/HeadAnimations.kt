package animation

/**
 * The clips a person plays on the head track (track 2) while idling.
 */
object HeadAnimations {
    private val names = arrayOf("eye/blink", "head/look_around", "head/nod")

    fun getNames(): Array<String> = names
}
