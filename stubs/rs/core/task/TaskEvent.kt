// Stand-in for the landscape host's task event: sent by Task.onFinishSignal.
package rs.core.task

class TaskEvent(val task: Task)
