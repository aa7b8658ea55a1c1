/*
 * Plays a bench grandma petting a cat, with the cat scene attached while it runs. Both scripts
 * share introsPlayed, petsRemaining and finished, so what each fill adds depends on what the other
 * has already done.
 */
package app.renlatec

import action.Pause
import app.village.move.Done
import app.village.move.PlaySound
import catwander.CatPetScene
import grandma.BenchGrandma
import scene.SceneActions
import scene.TwoActorActivity
import action.ActionBase

class PetCat(a: SceneActions, b: SceneActions)
    : TwoActorActivity(a, b, TwoActorActivity.StartMode.BOTH) {
  private var introsPlayed = 0
  private var finished = false
  private var petsRemaining = 2

  override fun onLeave() {
    val g = a
    check(g is CatPetScene)
    if (g.isAttached()) g.detach()
    val f = b
    check(f is BenchGrandma)
    f.view().setPseudoZ(Float.NaN)

  }

  override fun fillScriptB(s: SceneActions) {
    check(s is BenchGrandma)
    if(finished) {
      s.nextQueue().push(Done())
      return
    }
    if (introsPlayed != 2) {
      // Draws grandma at a depth taken from a skeleton slot's bounds; onLeave undoes this by
      // setting NaN.
      s.view().setPseudoZ(s.skeleton().getSlot(34).bounds().coords()[1] + 65 - 1)
      s.add(Pause())
      s.animate("cat/pet/call")
      s.add(Pause())
      s.animate("cat/pet/start")
      ++introsPlayed
    }
    s.add(Pause())
    s.animate("cat/pet/default")
    if (petsRemaining == 0) {
      s.add(Pause())
      s.animate("cat/pet/end")
    }
  }

  /**
   * If fills alternate starting with A, A drops petsRemaining to 1 and plays its intro, then B
   * plays its intro and introsPlayed reaches 2. Next A reaches 0 and plays its end, and B plays
   * its end. A's next fill sets finished, and both sides then push Done.
   */
  override fun fillScriptA(s: SceneActions) {
    require(s is CatPetScene)
    if (petsRemaining == 0) {
      s.nextQueue().push(Done())
      finished = true
      return
    }
    --petsRemaining
    if (introsPlayed != 2) {
      s.attach()
      s.add(Pause())
      s.animateOnce("grandma/pet/call_cat")
      s.add(Pause())
      val callSound = PlaySound("core/cat-01")
      callSound.setDelay(500L)
      callSound.setVolume(0.1f)
      s.add(callSound)
      s.animate("grandma/pet/start")
      ++introsPlayed
    }
    s.add(Pause())
    val purrSound = PlaySound("village/cat_purr_long.ogg")
    purrSound.setDelay(500L)
    s.add(purrSound)
    s.animate("grandma/pet/pet_cat")
    if (petsRemaining == 0) {
      s.add(Pause())
      s.animate("grandma/pet/end")
      s.addSubScript(PetCatEnd(s))
    }
  }

  private class PetCatEnd(private val scene: SceneActions):
      ActionBase() {
    override fun onStart() {
      val petScene = scene as CatPetScene
      petScene.detach()
      val f = scene.actor()
      // After detaching, this subtracts the cat bounds' x, scaled by screenScale, from screenX and
      // then finishes straight away.
      f.screenX = f.screenX - CatPetScene.catBounds().coords()[0] * f.screenScale
      f.setAnimation("idle/default")
      finish()
    }
  }
}
