/*
 * Plays a fishing cat being caught by a grandpa scene, with both scripts starting together. The
 * cat plays its busted animation, turns round and stands, and runs 200 units toward lower x
 * without changing facing. It then walks to an exact point by the fishing tree and sits. The
 * grandpa side plays its wake and busted animations in a winter or normal variant, then starts
 * fishing sleep again and restarts the game in random mode.
 */
package app.renlatec

import action.Pause
import animal.script.Pose
import app.village.move.Animate
import app.village.move.Done
import app.village.move.MoveToScript
import catwander.CatActor
import catwander.FishingCat
import catwander.FishingTreeTarget
import catwander.SitDown
import app.grandpa.GrandpaScene
import character.GameContext
import geom.Vector2 as Point
import scene.SceneActions
import scene.TwoActorActivity
import base.DirectionUtils

class FishingBust(a: SceneActions, b: SceneActions)
  : TwoActorActivity(a, b, TwoActorActivity.StartMode.BOTH) {
  override fun fillScriptA(s: SceneActions) {
    require(s is FishingCat)
    val cat = s.actor() as CatActor
    s.add(Pause())
    s.animateOnce("grandpa/fisher/fishing_busted")
    s.onFinish { turnAndStand(s, cat) }
    s.add(Animate("run"))
    val runOff = MoveToScript(Point(s.actor().worldX - 200f, s.actor().worldZ))
    runOff.setKeepDirection(true)
    s.add(runOff)
    s.add(Animate("walk"))
    val walkToTree = MoveToScript(FishingTreeTarget(s).near(cat))
    walkToTree.setExact(true)
    s.add(walkToTree)
    s.add(SitDown(Pose.SIT))
    s.add(Done())
  }

  private fun turnAndStand(s: SceneActions, cat: CatActor) {
    s.direction = DirectionUtils.opposite(s.direction)
    cat.setPose(Pose.STAND)
  }

  override fun fillScriptB(s: SceneActions) {
    check(s is GrandpaScene)
    // Only the season id "winter" selects the winter_fishing animation set.
    val isWinter = s.landscape().getContext().model.season.id() == "winter"
    s.add(Pause())
    // Anything already in the next queue is dropped, and Done is pushed to it after the
    // animations.
    s.nextQueue().clear()
    s.animate(
        if (isWinter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
    s.animate(
        if (isWinter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
    s.onFinish { playFishingSleep(s) }
    s.nextQueue().push(Done())
  }

  private fun playFishingSleep(s: SceneActions) {
    s.activities().start("fishing_sleep")
    (s as GrandpaScene).game().restart(GameContext.Mode.RANDOM)
  }
}
