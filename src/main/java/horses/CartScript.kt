package horses

import animal.script.AnimalWalkScript
import animal.script.Pose
import app.village.move.MoveSpeedScript
import app.village.move.MoveToScript
import base.DirectionUtils
import geom.Vector2
import levels.VillageLevels.LevelType
import motion.ClipMotion

/**
 * The horse brings the cart: harnessed to it (slot "cart"), it comes along the road from the
 * side away from the house and stops at the house (x [STOP_X]) for grandpa to get on.
 */
class CartScript : AnimalWalkScript("horse_cart") {
    private var side = 1

    private val horse: Horse
        get() = actor as Horse

    /**
     * Harnesses the horse and puts it out of view on the road, facing the house. The script's
     * actor must be set ([setActor]) first.
     */
    fun prepare() {
        val h = horse
        h.reset()
        h.setZone(LevelType.ROAD)
        side = if (h.worldX > STOP_X) 2 else 1
        h.direction = DirectionUtils.opposite(side)
        h.worldX = h.offscreenX(side)
        h.spine.setAttachment(CART_SLOT, CART_SLOT)
        h.reveal()
    }

    override fun runActivity() {
        val h = animal
        setPose(Pose.STAND)
        add(MoveSpeedScript("walk"))
        add(MoveToScript(Vector2(STOP_X, h.levels().depthZ())).also { it.setKeepDirection(true) })
        add(ClipMotion("cart/stop").toStep())
    }

    companion object {
        const val CART_SLOT = "cart"
        private const val STOP_X = 0f
    }
}
