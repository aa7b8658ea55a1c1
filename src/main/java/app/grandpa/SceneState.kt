package app.grandpa

import arena.ActorAnimal

/**
 * What a scene asks about its actor's situation before it plays.
 */
class SceneState(private val script: ScriptBase) {
    private val actor: ActorAnimal?
        get() = script.performer as? ActorAnimal

    /**
     * True when the scene must not play now: the landscape does not play, or the actor is held
     * by an activity or an interaction that is not this scene's.
     */
    fun isBlocked(): Boolean {
        val animal = actor ?: return false
        if (!animal.landscape.isPlay) return true
        if (animal is Grandpa && animal.isInteracting()) return true
        val activity = animal.activity ?: animal.goingActivity ?: return false
        return activity != script.getActivityId()
    }

    /**
     * True when grandpa has stretched since he was last reset.
     */
    fun hasStretched(): Boolean = (actor as? Grandpa)?.hasStretched() ?: false
}
