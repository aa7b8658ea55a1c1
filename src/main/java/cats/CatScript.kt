package cats

import animal.script.GoTargetActivity
import animal.script.Pose
import animal.script.WanderScript
import arena.LevelRoute.LevelId
import app.renlatec.CatFight
import base.DirectionUtils
import catwander.CatActor
import levels.VillageLevels.LevelType
import motion.ClipMotion
import random.Randoms
import scene.SceneActions
import script.Actor
import village.ArenaActivity

/**
 * The cat's main script (see [WanderScript]), with the cat's own set-ups: play alone, fight the
 * second cat, or play with grandma's clew on the bench while she knits.
 */
class CatScript() : WanderScript("cat") {
    constructor(cat: CatActor) : this() {
        actor = cat
    }

    private val cat: CatActor
        get() = actor as CatActor

    /**
     * The cat plays by itself for a while.
     */
    fun setupPlay() {
        // A parked cat plays where it was; one never placed, somewhere on its home level.
        if (cat.levelId == LevelId.undefined) cat.placeInZone() else cat.reveal()
        setPose(Pose.STAND)
        add(ClipMotion("play/start").toStep())
        repeat(Randoms.between(2L, 5L).toInt()) {
            add(ClipMotion("play/loop").toStep())
        }
        add(ClipMotion("play/end").toStep())
    }

    /**
     * The cat fights the second cat ([CatFight]): this cat walks to its place, the second one comes
     * in from the side this cat faces and stands 76 ahead of it.
     */
    fun setupFight() {
        val first = cat
        val second = first.getArena().cat2
        val fight = CatFight(first, second)
        first.startActivity(fight.name)
        add(GoTargetActivity(fight.FirstCatWalk()))

        second.reset()
        second.startActivity(fight.name)
        second.setZone(first.levelId as LevelType)
        second.direction = DirectionUtils.opposite(first.direction)
        second.worldX = second.offscreenX(first.direction)
        second.reveal()
        val secondScript = CatScript(second)
        secondScript.add(GoTargetActivity(fight.SecondCatWalk()))
        second.runScript(secondScript)
    }

    /**
     * The cat goes to grandma's knitting place on the bench and plays with her clew until she
     * ends it (the cat's activity [CLEW] is finished) or tires of it.
     */
    fun setupClew() {
        cat.startActivity(CLEW)
        add(GoTargetActivity(ClewPlace()))
    }

    private class ClewPlace : ArenaActivity(CLEW_X, LevelType.BENCH) {
        init {
            setFacing(1)
            setLocked(true)
        }

        override fun createAction(): Actor = ClewPlay()
    }

    /**
     * Plays with the clew while the cat is in the clew activity, at most [MAX_ROUNDS] rounds.
     */
    private class ClewPlay : SceneActions("cat_clew") {
        private var rounds = 0

        override fun runActivity() {
            val actor = arenaActor
            if (actor.goingActivity == CLEW) actor.enterGoingActivity()
            add(ClipMotion("clew/start").toStep())
        }

        override fun onActivityStep() {
            val actor = arenaActor
            if (actor.isActivityActive(CLEW) && rounds++ < MAX_ROUNDS) {
                add(ClipMotion("clew/play").toStep())
                return
            }
            if (rounds >= 0) {
                rounds = -1
                add(ClipMotion("clew/end").toStep())
                addCallback { if (actor.isActivityActive(CLEW)) actor.finishActivity() }
            }
        }
    }

    companion object {
        const val CLEW = "cat_clew"

        /** Beside grandma's knitting place (nav node 34, x -218.75), on her left. */
        private const val CLEW_X = -118.75f
        private const val MAX_ROUNDS = 20
    }
}
