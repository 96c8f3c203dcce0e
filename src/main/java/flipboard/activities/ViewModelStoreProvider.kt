/*
 * Wraps an activity as a function that returns its ViewModelStore, for use with ViewModelLazy.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
        private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke() = activity.viewModelStore
}
