package toolbox

import android.content.Context
import android.content.ContextWrapper
import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** [value] kept within [min]..[max]; [min] wins when the range is empty. */
fun clamp(value: Int, min: Int, max: Int): Int = Math.max(min, Math.min(value, max))

/** Fills [out] (or a new array) with the position of [view] inside [ancestor]. */
fun getRelativeLocation(view: View, ancestor: View, out: IntArray?): IntArray =
    dk.StringUtils.getRelativeLocation(view, ancestor, out)

/** The height of the status bar in pixels, 0 when the system has none. */
fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/** Whether the event lies in [rect], both in the coordinates of the view the event went to. */
fun isEventInRect(event: MotionEvent, rect: Rect): Boolean =
    rect.contains(event.x.toInt(), event.y.toInt())

/** Whether the event, in its view's coordinates, lies on [view], a child of that view. */
fun isEventInView(event: MotionEvent, view: View): Boolean {
    val rect = Rect()
    view.getHitRect(rect)
    return isEventInRect(event, rect)
}

/** The activity [context] wraps, or [context] itself when it wraps none. */
fun unwrapContext(context: Context): Context {
    var current: Context = context
    while (current !is Activity && current is ContextWrapper && current.baseContext != null) {
        current = current.baseContext
    }
    return if (current is Activity) current else context
}

/** [source] as an Observable, for the app event streams. */
fun <T : Any> toObservable(source: Observable<T>): Observable<T> = source

/** App-wide events views react to, e.g. closing their popovers. */
object AppEvents {
    sealed class Message {
        /** Dismiss what floats over the screen (popovers, tooltips). */
        object Dismiss : Message()
    }

    private val subject = PublishSubject.create<Message>().toSerialized()

    @JvmStatic
    fun events(): Observable<Message> = subject

    @JvmStatic
    fun post(message: Message) {
        subject.onNext(message)
    }
}
