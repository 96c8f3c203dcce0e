package start

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import network.idleMainUntil

/**
 * A screen as the user sees it: where each control lies, whether a touch at its centre reaches it, and a tap
 * that goes through the window's touch dispatch as a finger's does.
 */
object Screens {
    private fun visible(view: View): Boolean = view.visibility == View.VISIBLE && view.alpha > 0f

    /** The views of [root] that are shown: every parent visible. */
    fun shown(root: View): List<View> = if (!visible(root)) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** A control: a view with a click listener, or a text view with text. */
    fun isControl(view: View): Boolean = view.hasOnClickListeners() || (view is TextView && !view.text.isNullOrBlank())

    /** The view that a touch at ([x], [y]) in the window of [root] goes to: the topmost clickable one under it. */
    fun touched(root: View, x: Int, y: Int): View? {
        val at = IntArray(2).also { root.getLocationInWindow(it) }
        if (!visible(root) || x < at[0] || y < at[1] || x >= at[0] + root.width || y >= at[1] + root.height) return null
        if (root is ViewGroup) for (i in root.childCount - 1 downTo 0) touched(root.getChildAt(i), x, y)?.let { return it }
        return root.takeIf { it.isClickable || it.isLongClickable }
    }

    /** Whether [view] has something to show: a text, a picture, a background, or a shown child that has. */
    fun hasContent(view: View): Boolean = when (view) {
        is TextView -> !view.text.isNullOrBlank() || view.background != null
        is android.widget.ImageView -> view.drawable != null || view.background != null
        is ViewGroup -> view.background != null || (0 until view.childCount).any { visible(view.getChildAt(it)) && hasContent(view.getChildAt(it)) }
        else -> view.background != null
    }

    /** What is wrong with [view] on its screen ([root] is the window's root), or null: no size, off the screen, or covered. */
    fun fault(root: View, view: View): String? {
        if (view.width <= 0 || view.height <= 0) return if (hasContent(view)) "${view.width}x${view.height} px" else null
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2
        val y = at[1] + view.height / 2
        if (x < 0 || y < 0 || x >= root.width || y >= root.height) return if (scrolled(view)) null else "off the screen at $x,$y"
        if (!view.hasOnClickListeners()) return null
        val hit = touched(root, x, y) ?: return "not reached by a touch at $x,$y"
        var v: View? = hit
        while (v != null && v !== view) v = v.parent as? View
        return if (v == null) "covered by ${describe(hit)} at $x,$y" else null
    }

    /** Whether [view] lies in a list, a scroll or a pager: the user scrolls it into the screen. */
    private fun scrolled(view: View): Boolean = generateSequence(view.parent as? View) { it.parent as? View }
        .any { it is android.widget.AdapterView<*> || it is android.widget.ScrollView || it is android.widget.HorizontalScrollView ||
            it is androidx.viewpager.widget.ViewPager || it is androidx.recyclerview.widget.RecyclerView || it is androidx.core.widget.NestedScrollView }

    /** The faults of every control shown under [root], one line each. */
    fun faults(root: View): List<String> = shown(root).filter(::isControl).mapNotNull { v -> fault(root, v)?.let { "${describe(v)}: $it" } }

    fun describe(view: View): String {
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("#${view.id}") else ""
        val text = (view as? TextView)?.text?.takeIf { it.isNotBlank() }?.let { " '${it.toString().take(30)}'" } ?: ""
        return "${view.javaClass.simpleName} $id$text".trim()
    }

    /** Taps [view] with a finger: a touch down and up at its centre, through the window's dispatch; fails when it doesn't reach it. */
    fun tap(view: View) {
        val root = view.rootView
        fault(root, view)?.let { throw AssertionError("${describe(view)}: $it") }
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time + 10, action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        idleMainUntil(300) { false }
    }

    /** The clickable view that shows [text] under [root] (the text view or the nearest clickable parent). */
    fun withText(root: View, text: String): View {
        var view: View = shown(root).first { it is TextView && it.text.toString() == text }
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        return view
    }
}
