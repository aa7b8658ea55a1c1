package catwander

import animal.script.AnimalWalkScript
import arena.ActorAnimal
import interaction.GrandmaCatPlay
import rs.lib.mp.pixi.Rectangle

/**
 * The cat's side of grandma petting it on the bench: it offers itself to the scene as the cat's
 * part ([ActorAnimal.partTask]) and, while grandma is in the petting, waits until the scene takes
 * its queue over. In the scene the cat is put on grandma's lap ([attach]): it is drawn as part of
 * her skeleton until [detach].
 */
class CatPetScene : AnimalWalkScript("cat_pet") {
    private val cat: ActorAnimal
        get() = actor as ActorAnimal

    private val grandma: ActorAnimal
        get() = cat.getArena().grandma

    override fun onStart() {
        cat.partTask = this
    }

    override fun runTask() {
        // Once its scene is over, or grandma was taken from the petting before it, the script ends.
        if (!hasPlayedScene() && grandma.isActivityActive(GrandmaCatPlay.NAME)) waitFor(WAIT_MS)
    }

    override fun onFinish() {
        super.onFinish()
        if (cat.partTask === this) cat.partTask = null
    }

    /**
     * Puts the cat on grandma's lap.
     */
    fun attach() {
        lapBounds = Rectangle(cat.bounds.x, cat.bounds.y, cat.bounds.width, cat.bounds.height)
        grandma.attachActor(cat)
    }

    /**
     * Takes the cat off grandma's lap.
     */
    fun detach() {
        grandma.detachActor(cat)
    }

    fun isAttached(): Boolean = grandma.hasAttachment(cat)

    companion object {
        private const val WAIT_MS = 500L

        private var lapBounds = Rectangle()

        /**
         * The bounds of the cat last put on grandma's lap, in its skeleton's space.
         */
        fun catBounds(): Rectangle = lapBounds
    }
}
