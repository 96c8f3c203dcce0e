/*
 * Keeps activity lifecycle flags and request-code-keyed result listeners in a ViewModel.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class ActivityState : ViewModel() {
    var requestHandlers: Map<Int, FlipboardActivity.ActivityResultListener>? = null

    var isResumed: Boolean = false

    var isRecreating: Boolean = false

    var isStopped: Boolean = false
}
