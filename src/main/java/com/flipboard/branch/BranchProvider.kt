/*
 * Contract for a Branch link service: start a session from an activity, read stored referring
 * properties, report readiness and build invite intents as a flow.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties
import kotlinx.coroutines.flow.Flow

interface BranchProvider {
    fun isReady(): Boolean
    suspend fun buildInviteIntent(context: Context, properties: BranchProperties): Flow<Intent>
    fun getStoredProperties(context: Context): BranchProperties?
    fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit)
}
