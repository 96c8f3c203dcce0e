/*
 * Starts a link session for the activity; when it reports back, the received properties, or the
 * stored ones if none arrived, go to the link handler before setup is signalled complete.
 */
package flipboard.activities

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider
import com.flipboard.branch.BranchLinkHandler
import com.flipboard.data.models.BranchProperties

class LaunchViewModel(
  private val branchProvider: BranchProvider,
  private val branchHelper: BranchLinkHandler
) : ViewModel() {
  fun resolveBranchProperties(activity: Activity, onSetupComplete: () -> Unit) {
    branchProvider.initSession(activity) { properties: BranchProperties? ->
      (properties ?: branchProvider.getStoredProperties(activity))
        ?.let { branchHelper.handle(it) }
      onSetupComplete()
    }
  }
}
