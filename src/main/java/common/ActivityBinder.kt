package common

import androidx.lifecycle.LifecycleOwner
import app.messaging.ObservableBinder
import io.reactivex.rxjava3.core.Observable

/**
 * Binds a request to an activity: it ends when the activity is destroyed.
 */
object ActivityBinder {
    @JvmStatic
    fun <T : Any> bind(observable: Observable<T>, owner: LifecycleOwner): Observable<T> =
        observable.compose(ObservableBinder.bind(owner))
}
