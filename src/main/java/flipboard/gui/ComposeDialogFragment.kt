package flipboard.gui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment
import res.Styles

/**
 * A full-screen dialog fragment whose content is the composable [dialogContent].
 *
 * Back presses, including a call to the dialog's onBackPressed, go to [handleOnBackPressed]
 * first; when it does not consume them the dialog is cancelled, as a plain dialog would be.
 */
abstract class ComposeDialogFragment : DialogFragment() {

    abstract val dialogContent: @Composable () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, Styles.ComposeDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ComponentDialog(requireContext(), theme)
        dialog.onBackPressedDispatcher.addCallback(this) {
            if (!this@ComposeDialogFragment.handleOnBackPressed()) {
                dialog.cancel()
            }
        }
        return dialog
    }

    /**
     * Returns true when the press was consumed (for example, to go back a screen inside the
     * dialog); false lets the dialog close.
     */
    open fun handleOnBackPressed(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { dialogContent() }
        }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
