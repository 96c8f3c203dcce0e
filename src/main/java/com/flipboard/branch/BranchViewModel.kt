package com.flipboard.branch

import android.app.Activity
import androidx.hilt.lifecycle.ViewModelInject
import androidx.lifecycle.ViewModel
import com.flipboard.data.models.BranchProperties

class BranchViewModel @ViewModelInject constructor(
    private val branchProvider: BranchProvider,
    private val branchHelper: BranchHelper,
    private val openAppFunction: (String?) -> Unit,
    private val updateDeepLinkProperties: (String?, String?) -> Unit,
) : ViewModel() {

    fun setup(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        // The listener runs only after the properties are applied, so the app is opened before the
        // caller is told.
        branchProvider.initSession(activity) {
            applyProperties(it)
            branchSetupCompleteListener.invoke(it)
        }
    }

    private fun applyProperties(properties: BranchProperties?) {
        // Without properties the app still opens, with no deep link.
        if (properties == null) {
            openAppFunction.invoke(null)
        } else {
            branchHelper.saveProperties(properties)
            openAppFunction.invoke(branchHelper.getDeepLink())
            updateDeepLinkProperties.invoke(properties.userFromSectionId, properties.referringLink)
        }
    }
}
