package village

import action.Wait
import app.village.move.WaitAction
import arena.LevelSpan
import script.Actor

/**
 * A group of actions at a place of the village: a [LevelSpan] that also says what an actor does
 * there ([createTask]). The plain group holds no action of its own: run as a step it does
 * nothing and, when [isLooped] or [exclusive], keeps doing so (holding its queue or scene busy)
 * until it is cancelled; otherwise it ends at once.
 */
open class ActionGroup : LevelSpan() {
    /**
     * The step an actor runs for the group.
     */
    open fun createTask(): Actor = if (isLooped || exclusive) WaitAction() else Wait(0)
}
