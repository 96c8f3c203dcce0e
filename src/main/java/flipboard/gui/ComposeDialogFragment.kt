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
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import res.Styles

/**
 * A full-screen dialog fragment whose content is the composable [dialogContent].
 *
 * Back presses, including a call to the dialog's onBackPressed, go to [handleOnBackPressed]
 * first; when it does not consume them the dialog is cancelled, as a plain dialog would be.
 * Like HiltFragmentBase, it owns a fragment component and gives its view models the Hilt factory.
 */
abstract class ComposeDialogFragment : DialogFragment(), GeneratedComponentManager<Any> {

    abstract val dialogContent: @Composable () -> Unit

    private val componentManager by lazy { FragmentComponentManager(this) }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = DefaultViewModelFactories.getFragmentFactory(this, super.defaultViewModelProviderFactory)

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
