/*
 * Wraps an activity as a function that returns its default ViewModel factory, for use with
 * ViewModelLazy.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
        private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
