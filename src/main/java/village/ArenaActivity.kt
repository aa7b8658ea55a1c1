package village

import arena.LevelRoute
import arena.LevelSpan
import landscape.spine.SpineLandscapeActor
import script.Actor

abstract class ArenaActivity : LevelSpan {
    constructor() : super()

    constructor(x: Float, levelId: LevelRoute.LevelId) : super(x, levelId)

    fun isExitable(): Boolean = canExit()

    /**
     * The actor has arrived: it takes the span's facing and enters the activity it was going to.
     * The action comes solely from createAction.
     */
    fun createActivity(arenaActor: SpineLandscapeActor): Actor {
        if (direction != 0) arenaActor.direction = direction
        if (arenaActor.goingActivity != null && arenaActor.activity == null) arenaActor.enterGoingActivity()
        return createAction()
    }

    /**
     * Exitable by default. Subclasses override this to forbid exiting.
     */
    protected open fun canExit(): Boolean = true

    protected abstract fun createAction(): Actor

    /**
     * The exit test as a property, for callers that read it so.
     */
    val isExitable: Boolean
        @JvmName("isExitableValue")
        get() = canExit()
}
