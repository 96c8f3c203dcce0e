/*
 * An RxJava Consumer that runs each Runnable at once on the calling thread. Exceptions propagate
 * to the caller.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer

object RunnableConsumer : Consumer<Runnable> {
    private fun runTask(task: Runnable) {
        task.run()
    }

    override fun accept(task: Runnable) {
        runTask(task)
    }
}
