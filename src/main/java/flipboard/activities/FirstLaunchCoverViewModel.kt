/*
 * Reports whether the Branch provider is ready, asking the provider again on every access.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchProvider

class FirstLaunchCoverViewModel(
        private val branchProvider: BranchProvider
) : ViewModel() {
    val isBranchEnabled: Boolean get() = branchProvider.isReady()
}
