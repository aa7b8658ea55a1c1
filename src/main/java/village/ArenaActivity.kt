package village

import arena.LevelRoute
import arena.LevelSpan
import landscape.spine.SpineLandscapeActor
import script.Actor

abstract class ArenaActivity : LevelSpan {
    constructor() : super()

    constructor(f: Float, levelId: LevelRoute.LevelId) : super(f, levelId)

    fun isExitable(): Boolean = canExit()

    /**
     * The actor argument is not used here. The action comes solely from createAction.
     */
    fun createActivity(arenaActor: SpineLandscapeActor): Actor = createAction()

    /**
     * Exitable by default. Subclasses override this to forbid exiting.
     */
    protected open fun canExit(): Boolean = true

    protected abstract fun createAction(): Actor
}
