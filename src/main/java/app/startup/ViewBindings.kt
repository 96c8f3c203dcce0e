package app.startup

import android.view.View
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable as l_2
import util.bindToActivity as bindToLifecycle
import util.bindToView as bindToViewLifecycle
import util.findActivity as findContextActivity

/**
 * Binds this observable to a View in the view hierarchy, which is referred to as the "bindable",
 * by composing it with a [BindTransformer] for that View.
 *
 * @param [bindable] The [View] to bind this subscription to.
 * @return The composed observable for chaining.
 */
fun <T : Any> l_2<T>.bindToView(bindable: View): l_2<T> =
        bindToViewLifecycle(bindable)

/**
 * Same as bindToView, but scoped to the activity instead of a view.
 */
fun <T : Any> l_2<T>.bindToActivity(bindable: FlipboardActivity): l_2<T> =
        bindToLifecycle(bindable)

/**
 * With a null activity the receiver is returned unchanged and unbound.
 */
fun <T : Any> l_2<T>.bindToNullableActivity(activity: FlipboardActivity?): l_2<T> =
        activity?.let { bindToActivity(it) } ?: this

/**
 * Finds an ancestor [FlipboardActivity] or throws if one could not be found.
 *
 * @return The first found [FlipboardActivity].
 */
fun View.findActivity() = context.findContextActivity() as FlipboardActivity
