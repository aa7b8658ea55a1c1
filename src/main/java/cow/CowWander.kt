/*
 * Runs the cow's backyard routine. It starts hidden and busy and sends the cow to the backyard.
 * After that, each tick either waits while resting or queues a turn and a move, or a final graze
 * when the cow cannot walk. The finish hook set by scheduleDeparture picks a new facing, then
 * either walks again or moos and idles. onActivity handles milking by bringing the cow to x 0 and
 * switching to the grandma's cow target. canAbduct and startAbduction run the UFO lift, a release
 * at a random visible spot and sometimes a busted exit offscreen. busy is the flag that makes
 * onTick wait instead of acting.
 */
package cow

import base.DirectionUtils
import config.Flags
import common.Range
import geom.Vector2 as Point
import interactions.InteractionGrandmaCowMilk
import kotlin.math.abs
import livestock.LivestockActor
import motion.WaitForScript
import app.village.move.MoveScript
import app.village.move.MoveToScript
import movement.SoundScript
import movement.TurnScript
import random.Randoms
import random.RandomSource as Rng
import script.Actor
import animal.script.AnimalWalkScript
import animal.script.GoTargetActivity
import arena.Acceptance as ActivityResult
import ufo.AbductionScene
import ufo.ReleaseScene
import ufo.Ufo
import ufo.UfoAbductingScene
import levels.VillageLevels

open class CowWander : AnimalWalkScript("cow_wander") {

    /**
     * Set while the cow idles or rests. onTick then waits or resumes instead of queuing new moves
     * straight away.
     */
    private var busy = false

    fun getCow(): Cow = creature() as Cow

    val ufo: Ufo get() = village().ufo()

    init {
        setLooping(false)
    }

    /**
     * The roll uses a tenth of the UFO chance: a chance of 0.5 gives a 5% try. The cow must also
     * be in the backyard, the ground line must overlap the span of one cow width on each side of
     * it, and the UFO must not be placed. It returns true only after the abduction has been
     * started.
     */
    fun canAbduct(): Boolean {
        val shouldAbduct =
            Rng.shared.nextFloat() < ufo.chance() * 0.1f && getCow().levelType() == VillageLevels.LevelType.BACKYARD && landscapeInfo().groundLine()
                .overlaps(Range(getCow().worldX - getCow().width, getCow().worldX + getCow().width)) && !ufo.isPlaced()
        if (shouldAbduct) {
            startAbduction(false)
            return true
        }
        return false
    }

    override fun onStart() {
        // The cow starts hidden, and startBackyardIdle then sends it to the backyard.
        animal.isVisible = false
        startBackyardIdle()
    }

    override fun onTick() {
        if (busy) {
            if (getCow().isResting()) {
                // While the cow rests, the check repeats every minute, or every 5 s in debug.
                waitFor(if (Flags.debug) 5000L else 1 * 60000L)
                return
            } else {
                busy = false
                // The cow is placed again if needed before it resumes, so the moves queued below
                // act on a placed cow.
                if (!animal.isPlaced()) {
                    animal.place()
                }
                animal.resume()
            }
        }
        runNextAction()
    }

    private fun runNextAction() {
        if (canWalk()) {
            queueScript(TurnScript())
            queueScript(MoveScript())
        } else {
            // When walking is not possible, a graze is queued as the final script instead of
            // another move.
            queueFinalScript(CowGraze())
        }
    }

    private fun activityEndedOrTick() {
        // Runs from the finish hook. Each round starts with a random facing and the ground-line
        // layer.
        setPreferredDirection(DirectionUtils.random())
        animal.setLayer(landscapeInfo().groundLine().layer())

        if (getCow().isResting()) {
            busy = true
            return
        }
        // Half the time the cow walks again at once; otherwise it moos and idles for a random delay.
        if (Rng.shared.nextFloat() < 0.5f) {
            animal.enter()
            runNextAction()
        } else {
            busy = true
            // One of the two moo clips is picked at random. busy stays set, so the next tick
            // resumes the cow rather than moving at once.
            queueScript(getCow().idleMotion(Randoms.pick(getCow().idleClips())).toStep())
            waitFor(LivestockActor.randomIdleDelay())
        }
    }

    fun scheduleDeparture() {
        // Without this hook the wander stops after its first finish. Cow calls it on every
        // CowWander it creates.
        setOnFinish { activityEndedOrTick() }
    }

    override fun onActivity(activityId: String): ActivityResult {
        // A disabled cow rejects every activity. Ids other than milking return PASS.
        if (getCow().isDisabled()) {
            return ActivityResult.REJECT
        }

        if (activityId == "activity_milking") {
            val milking = village().grandma().currentInteraction() as InteractionGrandmaCowMilk
            // In mode 1 or in debug, the cow snaps to x 0 facing 2 and switches straight to the
            // target at phase 1, with no walk.
            if (isModeActive(1) || Flags.debug) {
                getCow().worldX = 0f
                getCow().direction = 2
                clearChildren()
                val goTarget = GoTargetActivity(milking.CowTarget())
                goTarget.setActivityId(activityId)
                goTarget.setPhase(1)
                switchTo(goTarget)
                return ActivityResult.ACCEPT
            }

            // A cow taken out of the backyard (e.g. by the cow command) is not milked.
            if (getCow().isPlaced() && getCow().levelType() != VillageLevels.LevelType.BACKYARD) {
                return ActivityResult.REJECT
            }
            getCow().setGoingActivity(activityId)
            clearChildren()
            // Ensures clearChildren left nothing queued ahead of the moves below.
            check(childQueue().isEmpty())

            if (!getCow().isPlaced()) {
                getCow().setLayer(landscapeInfo().groundLine())
                getCow().place()
                getCow().setWorldPositionXZ(Point(0f, landscapeInfo().groundLine().depthZ()))
            } else if (abs(getCow().worldX - 0f) > 5f) {
                if ((getCow().worldX - 0f) * DirectionUtils.sign(getCow().direction) < 0f) {
                    queueScript(MoveToScript(0f))
                } else {
                    queueScript(MoveToScript(getCow().approachX(partner())))
                }
            }

            // The interaction starts only after the queued moves finish: the script finishes
            // then, instead of ticking on into a new walk.
            setOnFinish { runInteraction(milking, activityId, it) }
            finish()
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    private fun runInteraction(milking: InteractionGrandmaCowMilk, activityId: String, script: Actor) {
        // Milking only runs in the backyard. Any other level throws instead of going on.
        if (getCow().levelType() != VillageLevels.LevelType.BACKYARD) {
            throw IllegalStateException("Cow is not at backyard")
        }

        // As on the mode-1 path, the cow is snapped to x 0 facing 2, whatever position the moves
        // left it in.
        getCow().worldX = 0f
        getCow().direction = 2

        val goTarget = GoTargetActivity(milking.CowTarget())
        goTarget.setActivityId(activityId)
        // After the milking the cow goes back to its wander.
        scheduleDeparture()
        switchTo(goTarget)
    }

    private fun startBackyardIdle() {
        // busy makes the first ticks wait instead of queuing moves while the cow heads to the
        // backyard.
        busy = true

        val location = VillageLevels.LevelType.BACKYARD
        val direction: Int
        // Half the time the cow keeps its facing after a random idle delay. Otherwise it turns
        // around at once.
        if (Rng.shared.nextFloat() < 0.5) {
            direction = animal.direction
            waitFor(LivestockActor.randomIdleDelay())
        } else {
            direction = DirectionUtils.opposite(animal.direction)
        }

        goToLocation(location, direction)
    }

    fun startAbduction(forced: Boolean) {
        // The UFO is marked as going first. runAbduction continues once the lift scene, run as a
        // child, finishes.
        ufo.setGoingActivity("ufoAbduction")
        runChild(CowAbductionScene()) { runAbduction(forced, it) }
    }

    private fun runAbduction(forced: Boolean, script: Actor) {
        // A cancelled lift scene stops the abduction here.
        if (script.isCancelled) {
            return
        }

        val currentScript = ufo.script
        if (currentScript is UfoAbductingScene) {
            // While the UFO still plays its abducting scene, the wander waits for it first.
            queueScript(WaitForScript(currentScript))
        }

        // When this script finishes, finishAbduction clears the UFO's activity and dismisses it.
        setOnFinish(::finishAbduction)
        waitFor(5000L)

        // A forced abduction releases the cow onto the back line, otherwise onto the ground line.
        getCow().setLayer(if (forced) landscapeInfo().backLine().layer() else landscapeInfo().groundLine().layer())

        // The release x is drawn from the visible range inflated by minus the cow's width, and the
        // cow faces by the sign of -p.
        val m = getCow().visibleRange()
        m.inflate(-getCow().width)
        val p = Randoms.inRange(m)
        getCow().direction = DirectionUtils.directionFromX(-p)

        val release = ReleaseScene(Point(p, getCow().currentLine().depthZ()))
        release.setSceneAnimation("scene/abduction/release")
        runChild(release) { onAbductionBusted(forced, it) }
    }

    private fun finishAbduction(script: Actor) {
        ufo.clearGoingActivity()
        ufo.dismiss()
    }

    private fun onAbductionBusted(forced: Boolean, script: Actor) {
        if (script.isCancelled) {
            return
        }
        // A forced release is always busted, any other one half the time. When it is not busted
        // nothing is queued, and the finishAbduction hook from runAbduction stays in place.
        if (forced || Rng.shared.nextFloat() < 0.5f) {
            val r = TurnScript()
            r.setTargetDirection(getCow().adjustDirection(2))
            queueScript(r)
            queueScript(MoveScript.create(2))
            queueAnimation("scene/abduction/busted")
            // The UFO is dismissed too (see runAbduction), after the cow's position is reset.
            setOnFinish { resetCowPosition(it); finishAbduction(it) }
            queueFinalScript(AnimalWalkScript.ExitOffscreenScript())
        }
    }

    private fun resetCowPosition(script: Actor) {
        getCow().setStand()
        // Moves the cow sign(direction) × 143.7 × modelScale along its facing. With modelScale 1
        // and sign +1, x grows by 143.7.
        getCow().worldX = getCow().worldX + DirectionUtils.sign(getCow().direction) * 143.7f * getCow().modelScale()
    }

    class CowAbductionScene : AbductionScene() {
        init {
            setLiftAnimation("scene/abduction/lift")
            setFadeAnimation("scene/abduction/fade")
        }

        /**
         * Two moos play: a random variant at volume 3, then the special moo at volume 4 after 4000
         * ms.
         */
        override fun onLiftStart() {
            val moo = SoundScript("core/" + Randoms.pick(Cow.mooVariants))
            moo.setVolume(3f)
            queueScript(moo)

            val special = SoundScript("core/" + Cow.mooSpecialName)
            special.setVolume(4f)
            special.setDelay(4000L)
            queueScript(special)
        }
    }
}
