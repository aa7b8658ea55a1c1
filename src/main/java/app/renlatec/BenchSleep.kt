/*
 * Runs a scene where a bench grandma sleeps while the other actor wanders, across repeated script
 * fills that share two flags. The first B fill starts the sleep, and the second finishes it and
 * sets sleepFinished. After that the A fill ends with Done instead of wandering.
 */
package app.renlatec

import app.village.move.Done
import family.GrandpaHouse
import grandma.BenchGrandma
import kotlin.random.Random
import scene.SceneActions
import scene.TwoActorActivity

class BenchSleep(
    a: SceneActions,
    b: SceneActions,
    startMode: TwoActorActivity.StartMode,
) : TwoActorActivity(a, b, startMode) {

  private var sleepFinished = false
  private var sleepStarted = false

  override fun fillScriptA(s: SceneActions) {
    require(s is GrandpaHouse)
    s.onFinish { raiseOverGrandma(s) }
    if (sleepFinished)
      s.add(Done())
    else
      s.add(s.Wander())
  }

  override fun fillScriptB(s: SceneActions) {
    require(s is BenchGrandma)

    if (sleepStarted)
    {
      s.add(s.Anim("bench/sleep_finish"))
      s.add(Done())
      sleepFinished = true
    }
    else {
      s.add(s.Anim("bench/sleep_start"))
      // nextInt(5, 7) yields 5 or 6, and the range below is inclusive, so 6 or 7 idle loops follow
      // the start animation.
      val c = Random.nextInt(5, 7)
      for (i in 0 .. c)
        s.add(s.Anim("bench/sleep_idle"))
      sleepStarted = true
    }
  }

  override fun onLeave() {
    a.view().setPseudoZ(Float.NaN)
  }

  private fun raiseOverGrandma(s: SceneActions) {
    s.view().setPseudoZ(b.actor().worldZ + 1)
  }
}
