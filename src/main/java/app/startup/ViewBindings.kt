package app.startup

import android.view.View
import flipboard.activities.FlipboardActivity
import io.reactivex.rxjava3.core.Observable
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
fun <T : Any> Observable<T>.bindToView(bindable: View): Observable<T> =
        bindToViewLifecycle(bindable)

/**
 * Same as bindToView, but scoped to the activity instead of a view.
 */
fun <T : Any> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> =
        bindToLifecycle(bindable)

/**
 * With a null activity the receiver is returned unchanged and unbound.
 */
fun <T : Any> Observable<T>.bindToNullableActivity(activity: FlipboardActivity?): Observable<T> =
        activity?.let { bindToActivity(it) } ?: this

/**
 * Finds an ancestor [FlipboardActivity] or throws if one could not be found.
 *
 * @return The first found [FlipboardActivity].
 */
fun View.findActivity() = context.findContextActivity() as FlipboardActivity
