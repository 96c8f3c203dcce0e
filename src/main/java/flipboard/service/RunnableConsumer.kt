package flipboard.service

import io.reactivex.rxjava3.functions.Consumer as e_2

/**
 * Runs each Runnable synchronously on whatever thread delivers it.
 */
object RunnableConsumer : e_2<Runnable> {
    private fun runTask(task: Runnable) {
        task.run()
    }

    override fun accept(task: Runnable) {
        runTask(task)
    }
}
