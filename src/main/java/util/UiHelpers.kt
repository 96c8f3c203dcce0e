package util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import dk.StringFormatter

/** Fills the {0}/%s placeholders of [format] with [args]. */
fun format(format: String, vararg args: Any?): String = StringFormatter.format(format, *args)

/** Hides the soft keyboard shown for the window of [view]. */
fun hideKeyboard(view: View) = RxUtils.hideKeyboard(view)

/** A short side-to-side shake of [view], to flag input that was refused; call start() on it. */
fun shake(view: View): Animator {
    val distance = 10f * view.resources.displayMetrics.density
    return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, distance, -distance, distance, -distance, 0f).setDuration(400)
}
