package app.messaging

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.lifecycle.LifecycleTransformer
import app.lifecycle.Lifecycles
import util.destroyEvents
import util.viewDetaches

/**
 * Transformers that end a stream (complete it and drop its subscription) with the life of a view,
 * an activity or a fragment, so late results don't reach a screen that is gone.
 */
object ObservableBinder {
    /** Ends the stream when [view] is detached from its window. */
    @JvmStatic
    fun <T : Any> bind(view: View): LifecycleTransformer<T> = Lifecycles.create(viewDetaches(view))

    @JvmStatic
    fun <T : Any> bindToView(view: View): LifecycleTransformer<T> = bind(view)

    @JvmStatic
    fun <T : Any> bindTo(view: View): LifecycleTransformer<T> = bind(view)

    /** Ends the stream when [owner] (an activity or fragment) is destroyed. */
    @JvmStatic
    fun <T : Any> bind(owner: LifecycleOwner): LifecycleTransformer<T> = Lifecycles.create(destroyEvents(owner))
}
