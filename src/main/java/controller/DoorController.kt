package controller

import arena.ActorAnimal
import rs.lib.mp.spine.SpineObject
import village.VillageArena
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * The door of grandpa's house. It puts the door on the arena's stage as "door_spn", where
 * grandpa's door scenes start (100 left of the door location, 2), and keeps it closed ("idle")
 * until a door scene opens it; the scene's animation plays on the door and the door closes again
 * when it ends. A door left open (a scene cut off half way) is closed after [MAX_OPEN_MS] of host
 * time.
 */
class DoorController(private val spine: SpineObject, private val host: LandscapeHost) {
    private var openedAt = 0L
    private var disposed = false
    private val postUpdate: (SpineObject) -> Unit = { onPostUpdate() }

    init {
        val arena = host.getLandscape().getArena() as VillageArena
        val door = arena.getLocations().getLocation(DOOR_LOCATION).getPosition()
        val actor = ActorAnimal(arena, spine)
        actor.name = DOOR_NAME
        actor.setScale(0.78124994f)
        actor.worldX = door.x - 100f
        actor.worldY = 0f
        actor.worldZ = door.y + 1f
        arena.getContainer().addChild(actor)
        spine.isPlaying = true
        spine.setAnimation(0, IDLE, true, false)
        spine.onPostUpdate.add(postUpdate)
    }

    /** True while the door is not standing closed. */
    fun isOpen(): Boolean {
        val current = spine.state.getCurrent(0) ?: return false
        return current.animationName != IDLE
    }

    /** Closes the door at once. */
    fun close() {
        spine.setAnimation(0, IDLE, true, false)
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        spine.onPostUpdate.remove(postUpdate)
    }

    private fun onPostUpdate() {
        val now = host.getModel().clock.getTime()
        // The door opened after it was last seen closed (or first seen), whoever opened it.
        if (!isOpen() || openedAt == 0L) {
            openedAt = now
        } else if (now - openedAt > MAX_OPEN_MS) {
            close()
        }
    }

    companion object {
        private const val IDLE = "idle"
        private const val DOOR_NAME = "door_spn"

        /** The nav location in front of the house door. */
        private const val DOOR_LOCATION = 2
        private const val MAX_OPEN_MS = 60000L
    }
}
