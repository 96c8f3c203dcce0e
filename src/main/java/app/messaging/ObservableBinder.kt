package app.messaging

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.lifecycle.LifecycleTransformer
import app.lifecycle.Lifecycles
import util.destroyEvents
import util.viewDetaches

/**
 * Transformers (for `compose`) that end a stream with what it updates: when a view is detached
 * from its window, or when an activity or fragment is destroyed.
 */
object ObservableBinder {
    @JvmStatic
    fun <T : Any> bindToView(view: View): LifecycleTransformer<T> = Lifecycles.create<T, Any>(viewDetaches(view))

    @JvmStatic
    fun <T : Any> bindTo(view: View): LifecycleTransformer<T> = bindToView(view)

    @JvmStatic
    fun <T : Any> bind(view: View): LifecycleTransformer<T> = bindToView(view)

    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): LifecycleTransformer<T> = Lifecycles.create<T, Lifecycle.Event>(destroyEvents(owner))

    @JvmStatic
    fun <T : Any> bindTo(owner: LifecycleOwner): LifecycleTransformer<T> = bind(owner)
}
