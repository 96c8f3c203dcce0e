package app.hint

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/** A short hint shown in a bubble next to a view, gone after a while or on touch. */
class HintBubble private constructor(private val activity: Activity) {
    private var textRes = 0
    private var durationMs = 3000L
    private var dismissOnTouch = true

    fun setText(textRes: Int): HintBubble = apply { this.textRes = textRes }

    fun setDuration(durationMs: Long): HintBubble = apply { this.durationMs = durationMs }

    fun setDismissOnTouch(dismissOnTouch: Boolean): HintBubble = apply { this.dismissOnTouch = dismissOnTouch }

    /** Shows the bubble over [anchor]; nothing when the activity is finishing. */
    fun show(anchor: View) {
        if (activity.isFinishing) return
        val textView = TextView(activity).apply {
            setText(textRes)
            setPadding(24, 16, 24, 16)
        }
        val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        popup.isOutsideTouchable = dismissOnTouch
        if (dismissOnTouch) textView.setOnClickListener { popup.dismiss() }
        popup.showAsDropDown(anchor)
        anchor.postDelayed({ if (popup.isShowing) popup.dismiss() }, durationMs)
    }

    companion object {
        @JvmStatic
        fun forActivity(activity: Activity): HintBubble = HintBubble(activity)
    }
}
