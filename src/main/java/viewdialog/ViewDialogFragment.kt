package viewdialog

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import dialogs.BaseDialogFragment
import dialogs.DialogListener

/** A dialog that shows a view it is given (the consent message on tablets). */
class ViewDialogFragment(private val contentView: android.view.View) : BaseDialogFragment() {

    private var canceledOnTouchOutside = true

    fun setCanceledOnTouchOutside(cancel: Boolean) {
        canceledOnTouchOutside = cancel
        setCancelableOnTouchOutside(cancel)
    }

    fun setDialogListener(listener: DialogListener) {
        setListener(listener)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (contentView.parent as? ViewGroup)?.removeView(contentView)
        val dialog = Dialog(requireContext())
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
        return dialog
    }
}
