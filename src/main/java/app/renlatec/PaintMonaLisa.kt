/*
 * Runs a painter painting while a bench grandma watches and reacts twice. The painter makes six
 * strokes, each preceded by an extra animation with a one-in-three chance. It then adds the
 * seventh extra, pauses, finishes, moves and ends.
 */
package app.renlatec

import action.Pause
import action.Wait
import app.village.move.Done
import app.village.move.MoveScript
import family.Painter
import grandma.BenchGrandma
import kotlin.random.Random
import scene.SceneActions
import scene.TwoActorActivity

class PaintMonaLisa(a: SceneActions, b: SceneActions, startMode: TwoActorActivity.StartMode)
    : TwoActorActivity(a, b, startMode) {

  override fun fillScriptA(s: SceneActions) {
    require(s is Painter)
    s.add(s.Anim("artist/monalisa/start"))
    // Indices 0 to 5 need six stroke animations, and with index 6 below they need seven extra
    // ones.
    for(i in 0..5) {
      if (Random.nextInt(3) == 0)
        s.add(s.Anim(Painter.extraAnimations()[i]))
      s.add(s.Anim(Painter.strokeAnimations()[i]))
    }
    s.add(s.Anim(Painter.extraAnimations()[6]))
    s.add(Pause())
    s.add(s.Anim("artist/monalisa/finish"))
    s.add(MoveScript(9))
    s.add(Done())
  }

  override fun fillScriptB(s: SceneActions) {
    require(s is BenchGrandma) { "grandma on bench expected" }
    s.add(s.Anim("monalisa/start"))
    s.add(s.Anim("monalisa/idle"))
    s.add(Pause())
    s.add(Wait(3000))
    s.add(s.Anim("monalisa/reaction"))
    s.add(s.Anim("monalisa/reaction"))
    s.add(Done())
  }
}
