package flipboard.service

import android.os.AsyncTask
import toolbox.subscribeOnComputation
import io.reactivex.rxjava3.disposables.Disposable as c_2

/**
 * Background task whose result is the value built in doInBackground on the worker thread.
 */
class WarmupTask : AsyncTask<Any, Any, c_2>() {
    override fun doInBackground(vararg params: Any?): c_2 {
        return io.reactivex.rxjava3.core.Observable.empty<Any>()
            .subscribeOnComputation()
            .subscribe()
    }
}
