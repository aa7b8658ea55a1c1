/*
 * Runs one grandpa mini-scene chosen by variant. It is either a door scene played at the house
 * entrance, or a walk to the chicken yard to feed the chickens and back. doStart builds the whole
 * queue of child actions up front. Each door scene and the feeding step are inner classes created
 * through actionFactory, and they share the outer actor, lot map and yard. The outer class also
 * sets turning and animation mixing for these scenes, and the candle scene relights the actor each
 * frame from the landscape light model.
 */
package app.grandpa

import app.village.move.IdleAction
import app.village.move.MoveScript
import math.Color4
import math.Constants
import geom.Vector2 as Vec2
import math.Vec3
import app.scene.ExitAction
import action.ActionBase
import action.ActionFactory
import color.ColorTransforms
import color.LightMath
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.reflect.KClass

class GrandpaSingleAction(private val variant: Int): GrandpaAction("grandpa_single_action") {
    /**
     * Shared by both feeding actions queued in one run; each start sets it back to true, so every
     * feeding instance feeds once.
     */
    private var feedReady: Boolean = true
    private val actionFactory = ActionFactory()
    /**
     * Walk animations listed here make getTurnAnimation answer with the single "rotation/0" clip
     * instead of the inherited choice.
     */
    private val rotationAnims = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle",
    )

    init {
        actionFactory.register(ShakeFistAction::class) { ShakeFistAction() }
        actionFactory.register(FeedChickenAction::class) { FeedChickenAction() }
        actionFactory.register(GunAction::class) { GunAction() }
        actionFactory.register(PeepOutAction::class) { PeepOutAction() }
        actionFactory.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    /**
     * Only variants 0 (fist shaking) and 3 (gun) can be picked by weight; every other variant gets
     * 0.
     */
    override fun getWeight(): Float {
        return if (variant == 0 || variant == 3) {
            0.1f
        } else {
            0f
        }
    }

    /**
     * The actor starts hidden at the door lot, 2 units further along Z than the door cell, so both
     * the door scenes and the walk begin from the house.
     */
    override fun doStart() {
        val cell = getLotMap().getLot(HOUSE_DOOR).getPosition()
        getActor().setWorldX(cell.getData()[0])
        getActor().setWorldZ(cell.getData()[1] + 2)
        getActor().setVisible(false)
        // One of these is picked at random on the walking branch, but feeding, the only action
        // that reaches that branch, replaces the pick with CHICKEN_YARD.
        val lotIds = listOf(9, 0, 1, 3)
        // Variants 1 and 2 both map to feeding, so variant 2 plays the same scene as 1, only with
        // weight 0.
        val actionClasses = arrayOf<KClass<*>>(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )
        // variant indexes actionClasses directly, so it must lie in 0..5.
        val actionClass = actionClasses[variant]
        // Each door scene plays at the house entrance in the "naked_flowers" costume and needs no
        // walk.
        val nakedChange = listOf<KClass<*>>(
            ShakeFistAction::class,
            GunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )
        if (nakedChange.contains(actionClass)) {
            getGrandpa().setCostume("naked_flowers")
            addAction(actionFactory.create(actionClass))

        } else {
            val lotId = lotIds.random()

            val goodLotId = if (actionClass == FeedChickenAction::class) {
                CHICKEN_YARD
            } else lotId
            // cellPath holds the current lot at index 0 and the target last; the loop starts at 1
            // so no move is made to the cell the actor already stands on.
            val cellPath = getLotMap().findPath(getLotId(), goodLotId)
            prepareWalk()
            for(i in 1 until cellPath.size) {
                addAction(MoveScript(cellPath[i]))
            }
            addAction(actionFactory.create(actionClass))
            // A second feeding is queued right after the first, so the chickens are fed twice, 25
            // each, in one outing.
            if (actionClass == FeedChickenAction::class) {
                addAction(FeedChickenAction())
            }
            // The way back replays the path in reverse, from the cell before the target down to
            // index 0; for a 4-cell path that is indices 2, 1, 0.
            for(i in cellPath.size - 2 downTo 0) {
                addAction(MoveScript(cellPath[i]))
            }
            addAction(IdleAction())
            addAction(createReturnAction())
        }

        // Both branches end with ExitAction, queued after everything else.
        addAction(ExitAction())
    }

    override fun getTurnAnimation(walkAnim: String, forward: Boolean): String? {
        rotationAnims.firstOrNull() {
            it == walkAnim
        }?.let {
            return "rotation/0"
        }

        return super.getTurnAnimation(walkAnim, forward)
    }

    /**
     * The four door scenes start with zero blend from the previous animation; all other pairs use
     * the inherited duration.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        return when(next) {
            "mini_scene/shake_ones_fist" -> 0.0f
            "mini_scene/go_out_with_a_gun" -> 0.0f
            "mini_scene/peep_out" -> 0.0f
            "mini_scene/peep_out_candle" -> 0.0f
            else -> return super.getMixDuration(cur, next)
        }
    }

    /**
     * Plays "feed_chicken" once on track 0 and feeds the yard's chickens partway through the clip.
     */
    inner class FeedChickenAction(): ActionBase(){
        private val animName = "feedChicken"
        override fun getName(): String? {
            return animName
        }

        override fun update2(dt: Float) {
            val track0 = getSpineState().getTrackEntries()[0]
            if (feedReady && track0 !== null) {
                val entry: SpineTrackEntry = track0
                // Feeds once track 0 has passed 15% of its length: with a 2 s clip, at just over
                // 0.3 s. feedReady then blocks repeats until the next start.
                if (entry.getTrackTime() / entry.getTrackDuration() > 0.15f) {
                    getYard().getChickens().feed(25)
                    feedReady = false
                }
            }
            // Track 0 is advanced every frame after the check, whether or not feeding happened.
            updateTrack(0, dt)
        }

        override fun start() {
            feedReady = true
            getAnimator().setAnimation(0, "feed_chicken", false)
        }
    }

    /**
     * Door scene: the actor is shown just outside the house while the door plays its matching
     * animation, and is put back hidden at the door when track 0 ends.
     */
    abstract inner class DoorAction(private val anim: String, private val doorAnim: String): ActionBase() {
        override fun update2(dt: Float) {
            val track0 = getSpineState().getTrackEntries()[0]
            // Ends when track 0 is gone or complete, putting the actor on the ground at the door
            // cell, hidden, and reporting it exited before finishing.
            if (track0 == null || track0.isComplete()) {
                val cell = getLotMap().getLot(HOUSE_DOOR).getPosition()
                getActor().setWorldX(cell.getData()[0])
                getActor().setWorldY(0f)
                getActor().setWorldZ(cell.getData()[1])
                getActor().setVisible(false)
                getActor().exited()
                finish()
            }
        }

        override fun start() {
            val cell = getLotMap().getLot(HOUSE_DOOR).getPosition()
            // Placed 100 units left of the door and 25 below ground, and drawn with a fixed pseudo
            // depth of 1219 while the scene plays.
            getActor().setWorldX(cell.getData()[0] - 100)
            getActor().setWorldY(-25.0f)
            getActor().setWorldZ(cell.getData()[1] + 2)
            setState(2)
            getActor().setVisible(true)
            getActor().setPseudoZ(1219.0f)
            getSpineState().getTrackAnimations()[0] = ""
            getAnimator().setAnimation(0, anim, false)
            // The door plays the scene's own animation once and then loops "idle", both at the
            // action's time scale.
            getYard().getDoor().playAnimation(doorAnim, getTimeScale())
            getYard().getDoor().addAnimation("idle", getTimeScale(), true)
            // X and Z velocity are zeroed from a zero 2D vector so physics does not carry the
            // actor during the scene; Y is left unchanged.
            val velocity = getPhysics().getVelocity()
            val zero = Vec2(0f)
            velocity.getData()[0] = zero.getData()[0]
            velocity.getData()[2] = zero.getData()[1]
        }

        override fun cancel() {
            // Cut off, the door scene puts the actor back in the house as its end does, hidden on
            // the ground: a walk that follows brings it out through the door.
            if (isRunning) {
                getActor().setWorldY(0f)
                getActor().setVisible(false)
            }
            super.cancel()
        }
    }

    inner class ShakeFistAction(): DoorAction("mini_scene/shake_ones_fist", "shake one's fist") {
        private val trackName = "fist"
        override fun getName(): String? {
            return trackName
        }
    }

    inner class GunAction(): DoorAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        private val trackName = "gun"
        override fun getName(): String? {
            return trackName
        }
    }

    inner class PeepOutAction(): DoorAction("mini_scene/peep_out", "peep_out") {
        private val trackName = "peepOut"
        override fun getName(): String {
            return trackName
        }
    }

    inner class PeepOutCandleAction(): DoorAction("mini_scene/peep_out_candle", "peep_out_candle") {
        private val trackName = "peepOutCandle"
        override fun getName(): String {
            return trackName
        }

        /**
         * Replaces the door update to add candle lighting while the clip plays.
         */
        override fun update2(dt: Float) {
            val track0 = getSpineState().getTrackEntries()[0]
            // With no track entry it finishes at once and leaves the actor where it is.
            if (track0 == null) {
                finish()
                return
            }
            // At completion it returns the actor to the door like the other door scenes, but
            // reports through exitActor.
            if (track0.isComplete()) {
                val cell = getLotMap().getLot(HOUSE_DOOR).getPosition()
                getActor().setWorldX(cell.getData()[0])
                getActor().setWorldY(0f)
                getActor().setWorldZ(cell.getData()[1])
                getActor().setVisible(false)
                exitActor()
                finish()
                return
            }
            // ct is clip progress, from 0 at the start to 1 at the end.
            val ct = track0.getTrackTime() / track0.getTrackDuration()
            // Candle strength a is the product of two smoothstep factors on ct, with bounds 0 to
            // 0.118 and 1 to 0.895, and a flicker of elapsed time.
            val a = Constants.smoothstep(ct, 0.0f, 0.11818182f) * Constants.smoothstep(ct, 1.0f, 0.8954545f) * LightMath.flicker(getTime(), 30f, 0.25f)
            val lightColorTransform = Color4(1f, 0.6f, 0.1f, a)
            val darkness = LightMath.darkness(getLandscape().getLightModel().light.getIntensity())
            val lightingColorTransform = getSpineObject().requestColorTransform()
            // The copy is taken before applyLight changes lightingColorTransform, so it keeps the
            // transform without the scene light.
            val tmp1 = ColorTransforms.copy(lightingColorTransform)
            getLandscape().getLightModel().applyLight(lightingColorTransform, getActor().getDistanceMeters(), "light")
            // candle light colour, premultiplied by its alpha and halved
            val lightRgb = Vec3(lightColorTransform.getData()[0], lightColorTransform.getData()[1], lightColorTransform.getData()[2])
            val lightAlpha = lightColorTransform.getData()[3]
            val premultiplied = Vec3(lightRgb.getData()[0] * lightAlpha, lightRgb.getData()[1] * lightAlpha, lightRgb.getData()[2] * lightAlpha)
            val halved = Vec3(premultiplied.getData()[0] * 0.5f, premultiplied.getData()[1] * 0.5f, premultiplied.getData()[2] * 0.5f)
            // The body tint is the lit transform tinted by half the premultiplied candle colour,
            // blended toward the unlit copy by darkness; with a = 0.5 the tint is (0.25, 0.15,
            // 0.025).
            getSpineObject().setColorTransform(ColorTransforms.lerp(ColorTransforms.tint(lightingColorTransform, Color4(halved, 1.0f)),
                tmp1, darkness)
            )
            getSpineObject().applyColorTransform()

            // The candle and flame slots both get a 1.75 grey tint with alpha a.
            getSpineObject().setSlotColorTransform("candle", ColorTransforms.tint(lightingColorTransform, Color4(Vec3(1.75f), lightColorTransform.getData()[3])), true)
            getSpineObject().setSlotColorTransform("flame", ColorTransforms.tint(lightingColorTransform, Color4(Vec3(1.75f), lightColorTransform.getData()[3])), true)
            val glareRgb = Vec3(lightColorTransform.getData()[0], lightColorTransform.getData()[1], lightColorTransform.getData()[2])
            val glare = Vec3(glareRgb.getData()[0] * 1.75f, glareRgb.getData()[1] * 1.75f, glareRgb.getData()[2] * 1.75f)
            // The glare tint is 1.75 times the candle colour, (1.75, 1.05, 0.175), at 0.6 of a.
            getSpineObject().setSlotColorTransform("fx_0003_glare_2", ColorTransforms.tint(lightingColorTransform, Color4(glare,   0.6f *lightColorTransform.getData()[3])), true)
        }
    }
}
