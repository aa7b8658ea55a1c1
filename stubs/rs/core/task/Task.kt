// Stand-in for the landscape host's Task: an asynchronous job that finishes once.
package rs.core.task

import rs.core.event.Signal

/**
 * A job that is started once and finishes once, successfully, with a failure, or cancelled.
 * On finish the flags are set first, then [onFinishCallbackFun] is called, then [onFinishSignal]
 * is dispatched.
 */
open class Task {
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isSuccess = false
        private set
    var isCancelled = false
        private set

    /** True between [start] and the finish. */
    val isRunning: Boolean
        get() = isStarted && !isFinished

    val onFinishSignal = Signal<TaskEvent>()
    var onFinishCallbackFun: (() -> Unit)? = null

    @JvmName("setOnFinishCallbackFunFn")
    fun setOnFinishCallbackFun(callback: () -> Unit) {
        onFinishCallbackFun = callback
    }

    fun start() {
        if (isStarted || isFinished) return
        isStarted = true
        doStart()
    }

    /** Cancels a task that has not finished yet; it finishes at once, unsuccessfully. */
    fun cancel() {
        if (isFinished) return
        isCancelled = true
        doCancel()
        if (!isFinished) {
            finish(false)
        }
    }

    /** Called by [start]. Subclasses begin their work here and call [done] when it is over. */
    protected open fun doStart() {
    }

    protected open fun doCancel() {
    }

    /** Finishes the task; later calls are ignored. */
    protected fun done(success: Boolean = true) {
        if (isFinished) return
        finish(success)
    }

    private fun finish(success: Boolean) {
        isFinished = true
        isSuccess = success && !isCancelled
        onFinishCallbackFun?.invoke()
        onFinishSignal.dispatch(TaskEvent(this))
    }
}
