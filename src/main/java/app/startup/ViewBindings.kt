package app.startup

import android.view.View
import app.messaging.BindTransformer
import app.util.ContextUtils
import flipboard.activities.FlipboardActivity
import wk.l_2

/**
 * Binds this observable to a View in the view hierarchy, which is referred to as the "bindable",
 * by composing it with a [BindTransformer] for that View.
 *
 * @param [bindable] The [View] to bind this subscription to.
 * @return The composed observable for chaining.
 */
fun <T> l_2<T>.bindToView(bindable: View): l_2<T> =
        h(BindTransformer.from(bindable))

/**
 * Same as bindToView, but scoped to the activity instead of a view.
 */
fun <T> l_2<T>.bindToActivity(bindable: FlipboardActivity): l_2<T> =
        h(BindTransformer.from(bindable))

/**
 * With a null activity the receiver is returned unchanged and unbound.
 */
fun <T> l_2<T>.bindToNullableActivity(activity: FlipboardActivity?): l_2<T> =
        activity?.let { bindToActivity(it) } ?: this

/**
 * Finds an ancestor [FlipboardActivity] or throws if one could not be found.
 *
 * @return The first found [FlipboardActivity].
 */
fun View.findActivity() = ContextUtils.findActivity(context) as FlipboardActivity
