/*
 * Wraps a bottom sheet dialog around an ActionDialogView and is configured through chained calls.
 * The companion creates an instance, passes the title and description to the view's text views,
 * installs the view as the dialog's content and applies the draggable and cancelable flags. The
 * action setters then reveal and wire the two buttons, each returning the same instance so calls
 * can be chained. Every button tap dismisses the dialog before running its callback, and show is
 * the final call.
 */
package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import util.getStringOrNull
import util.setTextOrGone

class ActionDialog private constructor(private val activity: Activity) {

    companion object Builder {

        /**
         * Resolves the title with getString and the description with getStringOrNull, then hands
         * both to build with the flags unchanged.
         */
        fun buildWithTitleRes(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int = 0,
            draggable: Boolean = true,
            cancelable: Boolean = true,
            linksClickable: Boolean = false
        ): ActionDialog {

            return build(
                activity,
                activity.getString(titleResId),
                activity.getStringOrNull(descriptionResId),
                draggable,
                cancelable,
                linksClickable
            )
        }

        /**
         * The title and description are nullable and both go through setTextOrGone.
         */
        fun build(
            activity: Activity,
            title: CharSequence?,
            description: CharSequence? = null,
            draggable: Boolean = true,
            cancelable: Boolean = true,
            linksClickable: Boolean = false
        ): ActionDialog {

            return ActionDialog(activity).apply {
                view.titleTextView.setTextOrGone(title)
                view.descriptionTextView.setTextOrGone(description)
                // LinkMovementMethod makes links in the description text respond to taps. Without
                // the flag, the description keeps its default movement method.
                if (linksClickable) {
                    view.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                }
                // The view must be the dialog's content before the dialog is shown. Later button
                // setup changes this same view, so it still shows up.
                dialog.setContentView(view)
                dialog.setDraggable(draggable)
                dialog.setCancelable(cancelable)
            }
        }
    }

    /**
     * Both properties are initialized in the constructor, so they exist by the time build's apply
     * block uses them.
     */
    private val dialog = CancelableBottomSheetDialog(activity)
    private val view = ActionDialogView(activity)

    /**
     * The callback runs whenever the dialog is dismissed, and that includes dismissals caused by
     * the action buttons.
     */
    fun setOnDismissListener(onDismiss: () -> Unit) = apply {
        dialog.setOnDismissListener {
            onDismiss()
        }
    }

    fun setPrimaryActionRes(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = {}
    ) = setPrimaryAction(activity.getString(actionPrimaryResId), onPrimaryActionClick)

    /**
     * Buttons stay hidden until one of these setters makes them visible, so a dialog without
     * actions shows neither button.
     */
    fun setPrimaryAction(
        actionPrimaryText: CharSequence,
        onPrimaryActionClick: () -> Unit = {}
    ) = apply {
        view.actionButtonPrimary.visibility = View.VISIBLE
        view.actionButtonPrimary.setText(actionPrimaryText)
        view.actionButtonPrimary.setOnClickListener {
            // Dismissing first closes the dialog no matter which callback is attached, even the
            // default no-op one.
            dialog.dismiss()
            onPrimaryActionClick()
        }
    }

    fun setSecondaryActionRes(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {}
    ) = setSecondaryAction(activity.getString(actionSecondaryResId), onSecondaryActionClick)

    fun setSecondaryAction(
        actionSecondaryText: CharSequence,
        onSecondaryActionClick: () -> Unit = {}
    ) = apply {
        view.actionButtonSecondary.visibility = View.VISIBLE
        view.actionButtonSecondary.setText(actionSecondaryText)
        view.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
    }

    // The dialog is not shown once the hosting activity is finishing.
    fun show() {
        if (!activity.isFinishing) {
            dialog.show()
        }
    }
}
