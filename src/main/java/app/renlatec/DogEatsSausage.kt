/*
 * Scripts a grandpa calling a dog over with a dog offset of 120. Both sides make their approach,
 * pause, and then reset and leave. onLeave clears the dog's mouth attachment and makes the dog
 * autonomous again.
 */
package app.renlatec

import action.Pause
import animal.script.AnimalWalkScript as AnimalScript
import animal.script.GoTargetActivity
import animal.script.Pose
import app.village.move.Animate
import app.village.move.SetAllowFlip
import dog.Dog as DogActor
import app.grandpa.Grandpa
import app.grandpa.GrandpaScene
import scene.SceneActions

open class DogEatsSausage(grandpa: Grandpa, dog: DogActor)
  : GrandpaDogScene("dog_eats_sausage", grandpa, dog) {
  init {
    setDogOffset(120f)
  }

  override fun onLeave() {
    dog().spine.setAttachment("mouth", "")
    dog().setAutonomous(true)
  }

  override fun onEnter() {
    setMeetingPoint(meetingPoint())
  }

  override fun fillScriptA(s: SceneActions) {
    require(s is GrandpaScene)
    s.add(SetAllowFlip(false))
    // The whistle is skipped when bit 1 of the scene flags is set.
    if ((s.flags() and 1u) == 0u)
      s.animate("dog/whistle")
    addGrandpaApproach(s)
    s.add(Pause())
    s.add(SetAllowFlip(false))
    s.onFinish { finishGrandpa(s) }
  }

  private fun finishGrandpa(s: SceneActions) {
    s.actor().reset()
    s.leave()
  }

  override fun fillScriptB(s: SceneActions) {
    require(s is AnimalScript) { "not ScriptDog, s=$s" }
    s.setPose(Pose.STAND)
    s.add(Animate("walk"))
    // The dog walks to its target first and then makes its part of the approach.
    s.addSubScript(GoTargetActivity(GrandpaDogScene.DogTarget()))
    addDogApproach(s)
    s.add(Pause())
    s.onFinish { finishDog(s) }
  }

  private fun finishDog(s: SceneActions) {
    s.actor().reset()
    s.leave()
  }
}
