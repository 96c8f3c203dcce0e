package common

import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import util.bindToActivity

/**
 * Ties streams to the lifecycle of an activity or fragment.
 */
object LifecycleUtil {
    /** [source], ended when [owner] is destroyed. */
    @JvmStatic
    fun <T : Any> bindTo(source: Observable<T>, owner: LifecycleOwner): Observable<T> = source.bindToActivity(owner)
}
