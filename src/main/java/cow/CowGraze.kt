/*
 * A cow grazing script. buildGrazeScript installs a slow graze-walk gait scaled to the cow's
 * model, and onFinish clears it again. checkReady ends the graze early once the parent CowWander
 * starts an abduction.
 */
package cow

import common.Range as Spread
import gait.GaitSettings
import livestock.LivestockGrazeScript

class CowGraze : LivestockGrazeScript("cow_graze") {

    init {
        setChance(0.02f)
    }

    override fun onFinish() {
        animal.setGait(null)
    }

    override fun buildGrazeScript() {
        animal.setGait(GaitSettings().apply {
            setAnimationName("graze/walk")
            setSpeed(0.26f)
            setStepDistances(Spread(animal.modelScale() * 62.47f))
            setStepOffsets(Spread(animal.modelScale() * 132f, animal.modelScale() * 68f))
        })
    }

    override fun checkReady(): Boolean {
        val script = parentScript()
        // canAbduct has already started the abduction when it returns true, so here the graze only
        // finishes.
        if (script is CowWander && script.canAbduct()) {
            finish()
            return true
        }
        return false
    }
}
