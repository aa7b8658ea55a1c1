package app.core.action

import scene.SceneActions
import scene.TwoActorActivity

/**
 * A two-actor scene built from two running scripts, started as [mode] says.
 */
open class DualSceneAction(a: SceneActions, b: SceneActions, mode: Mode) :
    TwoActorActivity(a, b, mode.startMode) {
    /**
     * Which of the two scripts the scene takes over at once.
     */
    enum class Mode(val startMode: StartMode) {
        BOTH(StartMode.BOTH)
    }
}
