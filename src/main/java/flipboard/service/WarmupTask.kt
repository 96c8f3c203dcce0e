/*
 * An AsyncTask whose background step subscribes an empty Observable through the
 * subscribeOnComputation helper and returns the Disposable. The Observable emits no items and
 * completes immediately.
 */
package flipboard.service

import android.os.AsyncTask
import toolbox.subscribeOnComputation
import io.reactivex.rxjava3.disposables.Disposable

class WarmupTask : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg params: Any?): Disposable {
        return io.reactivex.rxjava3.core.Observable.empty<Any>()
            .subscribeOnComputation()
            .subscribe()
    }
}
