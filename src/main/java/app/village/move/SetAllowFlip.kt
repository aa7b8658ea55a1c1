package app.village.move

import arena.ActorAnimal
import script.Actor

/**
 * Lets the moves the actor makes in its scene turn it to face where it goes (true), or keeps its
 * facing (false).
 */
class SetAllowFlip(private val allowed: Boolean) : Actor() {
    override fun start() {
        (performer as ActorAnimal).isFlipAllowed = allowed
        finish()
    }
}
