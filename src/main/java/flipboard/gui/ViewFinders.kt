/*
 * Extension helpers that create lazy resource lookups (colors, pixel sizes, integers, strings)
 * from a Context, View, Resources or ViewHolder, plus property delegates that bind views by ID.
 * Each binding delegate pairs an ID with the finder object for its owner type and wraps them in
 * UnsafeLazy, so the lookup runs on the first property read, after the layout exists. A missing
 * view throws IllegalStateException naming the ID and property rather than yielding null.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The standard lazy runs its initializer once on first access, with synchronized initialization by
 * default.
 */
fun Context.lazyColor(@ColorRes id: Int) = lazy { ContextCompat.getColor(this, id) }

fun View.lazyColorForView(@ColorRes id: Int) = lazy { ContextCompat.getColor(context, id) }

fun RecyclerView.ViewHolder.lazyColorForHolder(@ColorRes id: Int) = lazy {
    ContextCompat.getColor(itemView.context, id)
}

fun Context.lazyDimensionPixelSize(@DimenRes id: Int) = lazy {
    resources.getDimensionPixelSize(id)
}

fun Resources.lazyDimensionPixelSizeForResources(@DimenRes id: Int) = lazy {
    getDimensionPixelSize(id)
}

fun View.lazyDimensionForView(@DimenRes id: Int) = lazy {
    resources.getDimensionPixelSize(id)
}

fun RecyclerView.ViewHolder.lazyDimensionForHolder(@DimenRes id: Int) = lazy {
    itemView.resources.getDimensionPixelSize(id)
}

fun Context.lazyInteger(@IntegerRes id: Int) = lazy { resources.getInteger(id) }

fun Context.lazyString(@StringRes id: Int) = lazy { getString(id) }

fun View.lazyStringForView(@StringRes id: Int) = lazy { resources.getString(id) }

fun RecyclerView.ViewHolder.lazyStringForHolder(@StringRes id: Int) = lazy {
    itemView.resources.getString(id)
}

fun <V : View> Activity.bindActivityView(@IdRes id: Int): ReadOnlyProperty<Activity, V> {
    return bindViewWith(id, activityViewFinder(this))
}

fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> {
    return bindViewWith(id, viewViewFinder(this))
}

fun <V : View> RecyclerView.ViewHolder.bindHolderView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    return bindViewWith(id, holderViewFinder(this))
}

fun <V : View> RecyclerView.ViewHolder.bindHolderViews(@IdRes vararg ids: Int): ReadOnlyProperty<RecyclerView.ViewHolder, List<V>> {
    return bindViewsWith(ids, holderViewFinder(this))
}

/**
 * The activity argument is unused; each finder returns a shared singleton that receives the owner
 * at lookup time.
 */
private fun activityViewFinder(activity: Activity): (Activity, Int) -> View? = ActivityLookup

private fun viewViewFinder(view: View): (View, Int) -> View? = ViewLookup

private fun holderViewFinder(holder: RecyclerView.ViewHolder): (RecyclerView.ViewHolder, Int) -> View? = HolderLookup

/**
 * The cast to V is unchecked, so a view of the wrong type surfaces as ClassCastException where the
 * property is read, not inside this lambda.
 */
private fun <T, V : View> bindViewWith(id: Int, finder: (T, Int) -> View?): UnsafeLazy<T, V> {
    return UnsafeLazy { thisRef, desc ->
        @Suppress("UNCHECKED_CAST")
        finder(thisRef, id) as V? ?: id.viewNotFound(desc)
    }
}

/**
 * IDs are looked up in the given order and the first missing one throws; a call with two IDs
 * yields a list of two views in that order.
 */
private fun <T, V : View> bindViewsWith(ids: IntArray, finder: (T, Int) -> View?): UnsafeLazy<T, List<V>> {
    return UnsafeLazy { thisRef, desc ->
        ArrayList<V>(ids.size).apply {
            ids.forEach { id ->
                val view = finder(thisRef, id) ?: id.viewNotFound(desc)
                @Suppress("UNCHECKED_CAST")
                add(view as V)
            }
        }
    }
}

/**
 * Returning Nothing lets this stand on the right side of ?: in the binders, e.g. "View ID 42 for
 * 'hint' not found."
 */
private fun Int.viewNotFound(property: KProperty<*>): Nothing {
    throw IllegalStateException("View ID $this for '${property.name}' not found.")
}
