/*
 * A ConstraintLayout that inflates the action dialog layout into itself. It exposes the title, the
 * description and the two action buttons so ActionDialog can fill them in and toggle their
 * visibility.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import res.LayoutIds
import res.Styles
import res.ViewIds

class ActionDialogView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr, Styles.action_dialog_view_style) {

    val titleTextView: TextView by bindView(ViewIds.action_dialog_title)

    val descriptionTextView: TextView by bindView(ViewIds.action_dialog_description)

    val actionButtonPrimary: IconButton by bindView(ViewIds.action_dialog_action_button_primary)

    val actionButtonSecondary: IconButton by bindView(ViewIds.action_dialog_action_button_secondary)

    /**
     * Inflating with this view as root attaches the layout's children directly to it.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutIds.action_dialog_view, this)
    }
}
