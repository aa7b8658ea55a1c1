/*
 * Plays a fight between two cats that take turns filling their scripts while nextPhase moves the
 * state through IDLE, START, LOOP, FINAL and END. A shared step counter lets each fill act only on
 * its own parity and then advance it by one. Leaving LOOP picks the winner animation, and at END
 * that choice sets where each cat is placed and how it leaves. The walk activities bring the cats
 * face to face, and their tasks cancel the other cat's running script so both stop and meet.
 */
package app.renlatec

import action.PlayAnimation
import animal.script.GoTargetActivity
import animal.script.Pose
import app.village.move.Done
import behavior.Idle
import animal.script.AnimalWalkScript
import catwander.CatActor
import app.random.WeightedChooser
import scene.SceneActions
import sound.SoundEffect
import script.Actor
import base.DirectionUtils
import village.ArenaActivity
import village.ArenaExitActor

class CatFight(cat1: CatActor, cat2: CatActor) : DuoScene(cat1, cat2) {
  companion object {}

  enum class State { IDLE, START, LOOP, FINAL, END }
  val firstCat = cat1
  val secondCat = cat2
  val name = "cat_fight"
  private var state:State
  /**
   * This is read once at construction. The END branch later flips firstCat.direction, but this
   * value keeps the original facing used by both walk activities.
   */
  val direction = cat1.direction
  private var winScene = "scene/cats_fight/win_orange"
  /**
   * Every placement in the scene is an offset from this construction-time x of the first cat.
   */
  val startX = cat1.worldX

  init {
    state = State.IDLE
  }

  val catLevel get() = firstCat.getLevel()

  lateinit var soundFight: SoundEffect

  override fun onLeave() {
    soundFight.stop()
  }

  /**
   * The second cat stays hidden until the END fill of its script. soundFight is lateinit and is
   * loaded only here, so onLeave needs this to have run before it.
   */
  override fun onEnter() {
    secondCat.isVisible = false
    soundFight = world().sounds().load("village/cat_fight.ogg")
    soundFight.play()
  }

  // The two scripts alternate: odd steps feed the first cat, even steps the second.
  override fun fillScriptA(s: SceneActions) {
    if (step % 2 == 0) return
    step += 1
    when (state) {
      State.START -> {
        s.sceneFade().play(soundFight, duration = 0.5f)
        s.add(PlayAnimation("scene/cats_fight/start"))
      }
      State.LOOP -> s.add(PlayAnimation("scene/cats_fight/loop"))
      State.FINAL -> s.add(PlayAnimation(winScene))
      State.END -> {
        // For a black win or a draw, the first cat turns round and moves 400 or 172 units along
        // its new facing. It then runs to the arena exit, and on finish it resets its activity and
        // leaves.
        if (winScene == "scene/cats_fight/win_black" || winScene == "scene/cats_fight/win_draw") {
          firstCat.direction = DirectionUtils.opposite(firstCat.direction)
          val p = (if (winScene == "scene/cats_fight/win_black") 400f else 172f)
          firstCat.worldX = startX + p * DirectionUtils.sign(firstCat.direction)
          firstCat.setStanding(false)
          firstCat.setPose(Pose.STAND)
          val exit = GoTargetActivity(ArenaExitActor(firstCat) { it.leave() })
          exit.setMotion("run")
          s.addSubScript(exit)
          s.onFinish { endScene(s) }
        } else {
          // On an orange win the first cat stays where it is, goes to its idle animation and
          // leaves the scene without running off.
          firstCat.setPose(Pose.STAND)
          firstCat.setAnimation("idle/default")
          s.actor().resetActivity()
          s.leave()
        }
      }
      else -> Unit
    }
  }

  /**
   * The first cat stands at startX facing direction. SecondCatWalk stands 76 units further along
   * that direction facing back, so the two cats face each other.
   */
  inner class FirstCatWalk : ArenaActivity(startX, catLevel) {
    init {
      setFacing(direction)
      setLocked(true)
      setPersistent(true)
    }

    override fun createAction(): Actor = FirstCatTask(this@CatFight)
  }

  private class FirstCatTask(private val catFight: CatFight) :  AnimalWalkScript("CatFight") {
    override fun runTask() {
      // With both cats on the fight activity, wait idle while the second cat is still heading
      // there. Otherwise cancel the second cat's running script, sit, and join the scene once
      // sitting finishes.
      val firstCatActivity = catFight.firstCat.isActivityActive(catFight.name)
      if (firstCatActivity && catFight.secondCat.isActivityActive(catFight.name)) {
        if (catFight.secondCat.goingActivity == catFight.name) {
          if (!hasQueued(1)) runScript(Idle())
          return
        }
        val script = catFight.secondCat.runningScript()
        if (script != null && script.isRunning) script.cancel()
        setPose(Pose.SIT)
        onFinish { onSitFinished() }
      } else
        addSubScript(GoTargetActivity(ArenaExitActor(actor())))
    }

    override fun onStart() {
      catFight.firstCat.release()
    }

    override fun onFinish() {
      // A first cat taken from the fight (its script cancelled) leaves it, so the second cat
      // stops waiting for it.
      if (isCancelled && catFight.firstCat.isActivityActive(catFight.name)) catFight.firstCat.resetActivity()
    }

    private fun onSitFinished() {
      joinScene(catFight)
    }
  }

  inner class SecondCatWalk : ArenaActivity(startX + 76f * DirectionUtils.sign(direction), catLevel) {
    init {
      setFacing(DirectionUtils.opposite(direction))
      setLocked(true)
      setPersistent(true)
    }

    override fun createAction(): Actor = SecondCatTask(this@CatFight)
  }

  private class SecondCatTask(private val catFight: CatFight) :
      AnimalWalkScript("CatFight2") {
    override fun runTask() {
      val firstCatActivity = catFight.firstCat.isActivityActive(catFight.name)
      if (firstCatActivity && catFight.secondCat.isActivityActive(catFight.name)) {
        // This idles until the first cat's activity is the fight, and then cancels the first cat's
        // running script.
        if (catFight.firstCat.activity != catFight.name) runScript(Idle())
        else {
          val script = catFight.firstCat.runningScript()
          if (script != null && script.isRunning) script.cancel()
        }
      } else
        // The first cat has left the fight: the second cat stops waiting for it.
        catFight.secondCat.stopScriptAndReset()
    }

    override fun onStart() {
      catFight.secondCat.release()
    }
  }

  private fun endScene(s: SceneActions) {
    s.actor().resetActivity()
    s.leave()
  }

  /**
   * Ends the second cat's side: the actor is reset, Done is queued and the second cat's script is
   * stopped.
   */
  private fun endSceneAndWalk(s: SceneActions, fight: CatFight) {
    s.actor().reset()
    s.add(Done())
    fight.secondCat.stopScriptAndReset()
  }

  override fun nextPhase() {
    when (state) {
      State.IDLE -> state = State.START
      State.START -> state = State.LOOP
      State.LOOP -> {
        // The weights 0.5, 0.2 and 0.2 favour an orange win. The result fixes which END branch
        // both scripts take.
        winScene = WeightedChooser(arrayOf(
            0.5f to "scene/cats_fight/win_orange",
            0.2f to "scene/cats_fight/win_black",
            0.2f to "scene/cats_fight/win_draw"))
            .pick()
        state = State.FINAL
      }
      State.FINAL -> state = State.END
      State.END -> Unit
    }
  }

  override fun fillScriptB(s: SceneActions) {
    if (step % 2 != 0) return
    step += 1
    if (state == State.END) {
      secondCat.isVisible = true
      if (winScene == "scene/cats_fight/win_black") {
        secondCat.setStanding(false)
        secondCat.setPose(Pose.STAND)
        // On a black win the second cat moves 120 units along its own facing and gets a 500 run
        // distance before running to the exit.
        secondCat.worldX = startX + 120f * DirectionUtils.sign(secondCat.direction)
        secondCat.setRunDistance(500f)
        val exit = GoTargetActivity(ArenaExitActor(secondCat) { it.leave() })
        exit.setMotion("run")
        s.addSubScript(exit)
      } else {
        secondCat.setStanding(false)
        secondCat.direction = if (winScene == "scene/cats_fight/win_orange")
          firstCat.direction else DirectionUtils.opposite(firstCat.direction)
        // An orange win keeps the first cat's facing with an offset of 239. A draw faces the
        // opposite way with 235.
        val p = 239f + (if (winScene == "scene/cats_fight/win_orange") 0f else -4f)
        secondCat.worldX = startX + p * DirectionUtils.sign(secondCat.direction)
        val exit = GoTargetActivity(ArenaExitActor(secondCat) { it.leave() })
        exit.setMotion("run")
        s.addSubScript(exit)
      }
      s.onFinish { endSceneAndWalk(s, this) }
    }
  }
}
