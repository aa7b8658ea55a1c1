package tractors

import app.core.EventBus
import app.grandpa.ScriptBase
import levels.VillageLevels.LevelType
import random.Randoms
import village.AnimationStep
import village.TravelStep

/**
 * The tractor drives along the road: it comes in from beyond one screen edge and leaves past the
 * other. Unless it drives through, it stops on the way with the engine running for a while. It is
 * hidden again when it has gone. It warns the village on the arena's event bus: "beware_road" as
 * it comes in, "disappear" once it has gone (grandpa on skis slows to a walk meanwhile).
 */
class TractorScript : ScriptBase("tractor_drive") {
    private var driveThrough = false
    private var side = 0
    private var prepared = false

    fun setDriveThrough(value: Boolean) {
        driveThrough = value
    }

    /**
     * Picks the side the tractor comes from; the script places it there when it starts.
     */
    fun prepare() {
        side = if (Randoms.range(0f, 1f) < 0.5f) 1 else 2
        prepared = true
    }

    override fun runActivity() {
        if (!prepared) {
            prepare()
        }
        val tractor = actor as Tractor
        val arena = tractor.getArena()
        val helper = arena.helper
        val z = arena.getViewController().getZoneMap().getZ(LevelType.ROAD)
        val exitSide = if (side == 1) 2 else 1
        tractor.worldX = helper.offscreenX(side, z, EDGE_MARGIN)
        tractor.worldY = 0f
        tractor.worldZ = z
        tractor.direction = exitSide
        tractor.isVisible = true
        tractor.setAnimation(0, "drive", true)
        listOf("beware_road", "disappear").forEach(arena.eventBus.getRegistry()::register)
        arena.eventBus.post(EventBus.Event("beware_road", this))
        val endX = helper.offscreenX(exitSide, z, EDGE_MARGIN)
        if (!driveThrough) {
            val stopX = helper.randomVisibleX(z, 4f * EDGE_MARGIN)
            add(TravelStep(stopX, 0f, z, SPEED))
            add(AnimationStep("stop"))
            add(AnimationStep("idle", Randoms.range(3f, 8f)))
            add(AnimationStep("start"))
            addCallback { tractor.setAnimation(0, "drive", true) }
        }
        add(TravelStep(endX, 0f, z, SPEED))
    }

    override fun onFinished() {
        val tractor = performer as? Tractor ?: return
        tractor.isVisible = false
        tractor.getArena().eventBus.post(EventBus.Event("disappear", this))
    }

    companion object {
        private const val SPEED = 120f
        private const val EDGE_MARGIN = 300f
    }
}
