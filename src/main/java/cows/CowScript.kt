package cows

import cow.CowWander

/**
 * The cow's script for the commands: the steps it is given run first (a walk); for a UFO
 * command the cow is abducted at once, wherever it stands; otherwise it goes on with its
 * backyard life ([CowWander]).
 */
class CowScript : CowWander() {
    private var abductAtStart = false

    /**
     * The UFO comes for the cow as soon as the script starts.
     */
    fun setUfo(value: Boolean) {
        abductAtStart = value
    }

    override fun onStart() {
        when {
            abductAtStart -> startAbduction(true)
            childQueue().isNotEmpty() -> animal.isVisible = true
            else -> super.onStart()
        }
    }
}
