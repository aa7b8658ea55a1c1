// Stand-in for the landscape host's CompositeTask: a task made of child tasks.
package rs.core.task

/**
 * Starting the composite starts every child that has not been started. The composite finishes
 * when all its children have finished, and succeeds only if all of them succeeded. A composite
 * with no children finishes at once, inside [start]. A child added while the composite runs is
 * started at once. Cancelling the composite cancels the unfinished children.
 */
class CompositeTask : Task() {
    private val children = ArrayList<Task>()
    private var starting = false

    fun add(task: Task) {
        check(!isFinished) { "CompositeTask already finished" }
        children.add(task)
        task.onFinishSignal.add { onChildFinish() }
        if (isRunning) {
            task.start()
        }
    }

    /** Adds the task unless it is null. */
    fun addOrNot(task: Task?) {
        if (task != null) {
            add(task)
        }
    }

    /** Host side: the children in the order they were added. */
    fun getChildren(): List<Task> {
        return children
    }

    override fun doStart() {
        starting = true
        for (child in children.toList()) {
            child.start()
        }
        starting = false
        checkChildren()
    }

    override fun doCancel() {
        for (child in children.toList()) {
            child.cancel()
        }
    }

    private fun onChildFinish() {
        if (!isRunning || starting) return
        checkChildren()
    }

    private fun checkChildren() {
        if (!isRunning) return
        if (children.all { it.isFinished }) {
            done(children.all { it.isSuccess })
        }
    }
}
