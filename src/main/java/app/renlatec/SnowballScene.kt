package app.renlatec

import app.village.move.MoveToScript
import app.village.move.WaitAction
import action.PlayAnimation
import move.SayAction
import village.ActionGroup
import arena.LevelSpan
import levels.VillageLevels
import levels.VillageLevels.LevelType
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import grandma.Scene
import grandma.Grandma
import scene.SceneActions
import common.BehaviorAction
import app.village.move.IdleAction
import base.DirectionUtils
import app.random.WeightedChooser
import geom.Vector2 as Point
import script.Actor
import kotlin.random.Random

/**
 * Grandpa's update runs only when getCounter() is odd and grandma's only when it is even. Each
 * bumps the counter by one, so the two updates take turns.
 */
class SnowballScene(
    private val grandpaActor: Grandpa,
    val grandma: Grandma,
) : FrameBase(grandpaActor, grandma) {

    companion object

    /**
     * Position inside currentAnimations that both updates read. Only onStepDone advances it, and
     * it resets to 0 when set 0 hands over to a follow-up set.
     */
    private var stepIndex = 0
    /**
     * Key into animationsByState: 0 is the opening set, and 1 or 2 is the follow-up set.
     */
    private var state = 0

    val snowballTag = "snowball"
    /**
     * Set to 1 or 2 by randomizeSetup. It is the direction argument for currentOffset and the
     * direction of the grandpa task.
     */
    var variant = 2
        private set
    private var location : LevelType = LevelType.ABOVE_ROAD
    /**
     * Drawn once per instance. It picks follow-up set 1 (true) or 2 (false) and which exit route
     * each character takes.
     */
    private val isGrandmaMirror = Random.nextDouble() < 0.5

    /**
     * In each pair, first is grandpa's animation and second is grandma's for the same stepIndex.
     * Set 0 and set 1 have five pairs; set 2 has four.
     */
    private val animationsByState = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat",
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final",
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2",
        )
    )

    /**
     * Becomes null once a follow-up set runs out, and both updates treat null as the signal to
     * leave.
     */
    private var currentAnimations = animationsByState[state]

    /**
     * Both values are re-drawn here. Call this before building the task groups, because their
     * anchors and floor offsets read location and variant.
     */
    fun randomizeSetup() {
        variant = if (Random.nextBoolean()) 1 else 2
        // The two spots are passed to WeightedChooser with weights 0.5 and 0.4.
        location = WeightedChooser(
            Pair(0.5f, LevelType.ABOVE_ROAD),
            Pair(0.4f, LevelType.BENCH)
        ).pick()
    }

    override fun updateGrandpa(s: SceneActions) {
        require(s is GrandpaScene)
        if (getCounter() % 2 == 0) return
        setCounter(getCounter() + 1)
        val grandpa = s.getActor() as Grandpa

        if (getRound() == 0) {
            // grandpa invites to play
            val targetPlace = s.getLandscape().getAnchors().get(offsetOf()).getPosition()
            val targetPosition = Point(targetPlace.toArray()[0], grandpa.worldZ)
            // With flag 1, grandpa is placed on the spot at once and skips the turn, walk and
            // invite. He still says his phrase.
            if (s.hasFlag(1)) {
                grandpa.setWorldPositionXZ(targetPosition)
            } else {
                // He turns to the flipped direction, and the walk keeps that facing. After the
                // invite, the callback flips his direction once more.
                s.add(s.TurnAction(DirectionUtils.flip(grandpa.direction)))
                s.add(IdleAction())
                val moveScript = MoveToScript(targetPosition)
                moveScript.setKeepDirection(true)
                moveScript.setExact(true)
                s.add(moveScript)
                s.playAnim("play_snowballs/invite")
                s.addCallback { grandpa.direction = DirectionUtils.flip(grandpa.direction) }
            }
            s.add(SayAction(s.getCharacter().getPhrase()))
        } else {
            val animations =
                currentAnimations ?: return grandpaLeave()
            s.add(IdleAction())
            // Grandpa plays the first element of the pair at the shared stepIndex.
            s.playAnim(animations[stepIndex].first)
        }
    }

    /**
     * Works on getGrandpaScript(), not on the script passed to updateGrandpa. The closing callback
     * is queued after either route.
     */
    private fun grandpaLeave() {

        val actions = getGrandpaScript()
        val grandpa = actions.getActor() as Grandpa

        if (isGrandmaMirror) {
            actions.add(PlayAnimation("run"))
            // Example: facing with sign +1 at worldX 100, the run target is x 300 at the same
            // depth.
            actions.add(MoveToScript(Point(grandpa.worldX + DirectionUtils.sign(grandpa.direction) * 200f, grandpa.worldZ)) )
            actions.add(PlayAnimation("walk"))
            actions.playAnim("reaction/nevermind")
        } else {
            grandpa.direction = DirectionUtils.flip(grandpa.direction)
            // The shift runs from the queue after the flip above, so the 55 units go in the new
            // facing.
            actions.addCallback { grandpa.worldX += DirectionUtils.sign(grandpa.direction) * 55f }
            actions.add(PlayAnimation("run"))
            actions.add(
                MoveToScript(
                    Point(
                        grandpa.getEdgeX(grandpa.direction) + DirectionUtils.sign(grandpa.direction) * 800f,
                        actions.getActor().worldZ
                    )
                )
            )
        }

        // Grandma's script is cancelled only while its controller is active. Grandpa's controller
        // is then released and his script finished.
        actions.addCallback {
            if (getGrandmaScript().getController().isActive()) {
                getGrandmaScript().cancel()
            }
            actions.getController().release()
            actions.finish()
        }
    }

    override fun updateGrandma(s: SceneActions) {
        require(s is Scene)
        if (getCounter() % 2 != 0) return
        setCounter(getCounter() + 1)
        if (getRound() == 0) {
            // With flag 1, grandma only waits 100L instead of throwing and teasing.
            if (s.hasFlag(1)) {
                s.waitFor(100L)
            } else {
                s.add(IdleAction())
                s.playAnim("play_snowballs/throw")
                s.playAnim("play_snowballs/tease2")
            }
        } else {
            val animations =
                currentAnimations ?: return grandmaLeave()
            s.add(IdleAction())
            // Grandma plays the second element of the same pair that grandpa used.
            s.playAnim(animations[stepIndex].second)

        }
    }

    /**
     * In mirror mode she turns and runs 800 past her edge. Otherwise she runs to her own edge in
     * her current facing and then walks. Both routes release her controller and then wait.
     */
    private fun grandmaLeave() {
        val s = getGrandmaScript()
        val g = s.getActor() as Grandma
        if (isGrandmaMirror) {
            g.direction = DirectionUtils.flip(g.direction)
            s.add(PlayAnimation("run"))
            s.add(
                MoveToScript(
                    Point(
                        g.getEdgeX(g.direction) + DirectionUtils.sign(g.direction) * 800f,
                        s.getActor().worldZ
                    )
                )
            )
            s.addCallback { s.getController().release() }
            s.add(WaitAction())
        } else {
            s.add(PlayAnimation("run"))
            s.add(MoveToScript(Point(g.getEdgeX(g.direction), g.worldZ)))
            s.add(PlayAnimation("walk"))
            s.addCallback { s.getController().release() }
            s.add(WaitAction())
        }
    }

    // Moves to the next animation pair; when the first set ends, one of the two follow-up sets starts
    override fun onStepDone() {
        // While getRound() is 1 or less, stepIndex stays where it is.
        if (getRound() > 1) {
            stepIndex += 1
            // Set 0 has five pairs: after its fifth advance one follow-up set starts at index 0.
            // When a follow-up set runs out, the list becomes null, and the next updates send both
            // characters off through grandpaLeave and grandmaLeave.
            if (stepIndex == (currentAnimations ?: return).size) {
                if (state == 0) {
                    // Here state is always 0 and the target is 1 or 2, so setState always reloads
                    // currentAnimations.
                    setState(if (isGrandmaMirror) 1 else 2)
                    stepIndex = 0
                } else {
                    currentAnimations = null
                }
            }
        }
    }

    /**
     * Spot for the current location. The task groups use its floor Y to set their vertical offset.
     */
    fun findSpot() : VillageLevels {
        return getLandscape().getSpots().find(location)
    }

    private fun offsetOf() =
        currentOffset(variant)

    // Anchor index for the chosen spot and the given direction
    private fun currentOffset(direction: Int) : Int {
        return when(location) {
            // direction 2 selects the first anchor of each spot and any other value the second;
            // other level types fall back to anchor 0.
            LevelType.ABOVE_ROAD -> if (direction == 2) 23 else 48
            // Example: location BENCH gives anchor 45 with direction 2 and anchor 25 with
            // direction 1.
            LevelType.BENCH -> if (direction == 2) 45 else 25
            else -> 0
        }
    }

    /**
     * Returning early on an unchanged state leaves currentAnimations as it is, including null
     * after a set has ended.
     */
    private fun setState(s: Int) {
        if (state == s) return
        state = s
        currentAnimations = animationsByState[state]
    }

    /**
     * Order matters in init: the anchor index reads getDirection() after setDirection, and the Y
     * offset reads getAnchorIndex() after it is set. Grandpa stands 350 units off the anchor,
     * toward the sign of variant.
     */
    inner class GrandpaSnowballTask : ActionGroup() {
        init {
            setDirection(variant)
            setAnchorIndex(currentOffset(getDirection()))
            setOffsetX(DirectionUtils.sign(variant) * 350f)
            // Example: floor Y 120 and anchor Y 100 give an offset of 21.
            setOffsetY(findSpot().getFloorY() - this@SnowballScene.getLandscape().getAnchors().get(getAnchorIndex()).getPosition().toArray()[1] + 1)
            setExclusive(true)
        }

        override fun createTask(): Actor {
            return GrandpaSnowballState(this@SnowballScene)
        }
    }

    /**
     * Same setup as the grandpa task, but it uses the flipped variant as direction and has no
     * horizontal offset.
     */
    inner class GrandmaSnowballTask : ActionGroup() {
        init {
            setDirection(DirectionUtils.flip(variant))
            setAnchorIndex(currentOffset(getDirection()))
            setOffsetX(0f)
            setOffsetY(findSpot().getFloorY() - this@SnowballScene.getLandscape().getAnchors().get(getAnchorIndex()).getPosition().toArray()[1] + 1)
            setExclusive(true)
        }
        override fun createTask(): Actor {
            return GrandmaSnowballState(this@SnowballScene)
        }
    }

    class GrandmaSnowballState(
        private val scene: SnowballScene
    ) : Scene("grandma-snowball"
    ) {
        /**
         * Animations starting with play_snowballs or idle cannot interrupt her. Any other name is
         * decided by Scene.
         */
        override fun canInterrupt(baseAnim: String) : Boolean {
            val isCompatibleState = (baseAnim.startsWith("play_snowballs")
                    || baseAnim.startsWith("idle"))
            if (isCompatibleState)
                return false
            return super.canInterrupt(baseAnim)
        }

        val grandpa: Grandpa
            get() = getVillage().getGrandpa()

        /**
         * If either character is outside the snowball scene, she falls back to a repeating
         * LevelSpan behavior and then waits. Otherwise she idles only while grandpa's mark equals
         * snowballTag, and queues nothing if not.
         */
        override fun onEmpty() {
            if (!(getCharacter().isInScene(scene.snowballTag) && grandpa.isInScene(scene.snowballTag))) {
                val behavior = LevelSpan()
                behavior.setRepeat(true)
                insert(BehaviorAction(behavior))
                add(WaitAction())
                return
            }

            val grandpaMark = grandpa.getMark()
            if (grandpaMark != scene.snowballTag)
                return
            playAnim("idle/0")
        }

        override fun update(dt: Long) {
            // Grandpa gone before he joined (not in the fight, no script of his pending):
            // grandma stops waiting and goes back to her own life.
            if (!isInScene() && !grandpa.isInScene(scene.snowballTag) && !grandpa.hasPendingScript()) leave()
        }

        override fun onFinish() {
            // Leaves whatever scene the character is in once this script finishes.
            getCharacter().leaveScene()
        }
    }

    class GrandpaSnowballState(
        private val scene: SnowballScene,
    ) : GrandpaScene("grandpa-snowball") {
        override fun canInterrupt(baseAnim: String) : Boolean {
            // Unlike grandma's check, idle animations are not protected here.
            val isCompatibleState = (baseAnim.startsWith("play_snowballs"))
            if (isCompatibleState)
                return false
            return super.canInterrupt(baseAnim)
        }

        /**
         * When both are in the scene and grandma's mark equals snowballTag, he scratches his head.
         * Otherwise he queues a join. Outside the scene he takes the same LevelSpan fallback as
         * grandma.
         */
        override fun onEmpty() {
            if (getCharacter().isInScene(scene.snowballTag) && scene.grandma.isInScene(scene.snowballTag)) {
                val grandmaMark = scene.grandma.getMark()
                if (grandmaMark == scene.snowballTag) {
                    playAnim("mini_scene/scratch_head")
                    return
                }
                addCallback { joinSnowball(scene) }
                return
            }
            val behavior = LevelSpan()
            behavior.setRepeat(true)
            insert(BehaviorAction(behavior))
            add(WaitAction())
        }

        override fun update(dt: Long) {
            // Grandma gone before she joined (not in the fight, no script of hers pending):
            // grandpa stops waiting and goes back to his own life.
            if (!isInScene() && !scene.grandma.isInScene(scene.snowballTag) && !scene.grandma.hasPendingScript()) leave()
        }

        /**
         * The parameter shadows the scene field, and both refer to the same SnowballScene that
         * onEmpty passes in.
         */
        private fun joinSnowball(scene: SnowballScene) {
            joinScene(scene)
        }

        override fun onFinish() {
            // Leaves whatever scene the character is in once this script finishes.
            getCharacter().leaveScene()
        }
    }
}
