package viewdialog

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import dialogs.BaseDialogFragment
import dialogs.DialogListener

/**
 * A dialog that shows a view it is given (the consent message on tablets). The view can't be
 * saved, so a copy the system restores after the process ended has none and closes at once.
 */
class ViewDialogFragment(private val contentView: android.view.View?) : BaseDialogFragment() {

    /** The form the system restores the dialog with. */
    constructor() : this(null)

    private var canceledOnTouchOutside = true

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
        setCancelableOnTouchOutside(cancel)
    }

    fun setDialogListener(listener: DialogListener) {
        setListener(listener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (contentView?.parent as? ViewGroup)?.removeView(contentView)
        val dialog = Dialog(requireContext())
        if (contentView == null) dismiss() else dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        return dialog
    }
}
