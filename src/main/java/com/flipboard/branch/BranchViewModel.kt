/*
 * Connects the launch activity to BranchProvider. It starts the session, routes the resulting
 * properties to the link handler and to the app-opening and deep-link callbacks, and then notifies
 * the activity.
 */
package com.flipboard.branch

import android.app.Activity
import androidx.lifecycle.ViewModel
import com.flipboard.branch.BranchLinkHandler
import com.flipboard.data.models.BranchProperties
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class BranchViewModel @Inject constructor(
    private val branchProvider: BranchProvider,
    private val branchHelper: BranchLinkHandler,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String?, String?) -> Unit,
) : ViewModel() {

    fun setup(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        branchProvider.initSession(activity) {
            applyProperties(it)
            branchSetupCompleteListener.invoke(it)
        }
    }

    /**
     * With no properties, the app opens with a null source. Otherwise the handler receives the
     * properties before getSourceName is read.
     */
    private fun applyProperties(properties: BranchProperties?) {
        if (properties == null) {
            openAppFunction.invoke(null)
        } else {
            branchHelper.handle(properties)
            openAppFunction.invoke(branchHelper.getSourceName())
            updateDeepLinkProperties.invoke(properties.userFromSectionId, properties.referringLink)
        }
    }
}
