/*
 * Backs BranchProvider with the Branch SDK; the constructor calls Branch.getAutoInstance so the
 * SDK exists before any other call. The shared initialized flag, which isReady reports, turns true
 * only after referring params decode into BranchProperties, either in a session callback or in a
 * stored read. Invite links come from a callbackFlow that emits one short URL, which
 * inviteUrlHandler maps into an Intent. SDK errors go to logToFirebase rather than being thrown.
 */
package com.flipboard.branch

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.flipboard.data.models.BranchProperties
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.LinkProperties
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import org.json.JSONObject
import json.JsonProvider

class BranchSdkProvider(
    context: Context,
    private val logToFirebase: (Throwable, String) -> Unit,
    private val inviteUrlHandler: (url: String, properties: BranchProperties) -> Intent,
) : BranchProvider {
    /**
     * Only successful decodes set this to true, and no code shown here sets it back to false.
     */
    private var initialized: Boolean = false

    init {
        Branch.getAutoInstance(context)
    }

    override fun isReady() = initialized

    override suspend fun buildInviteIntent(context: Context, properties: BranchProperties): Flow<Intent> {
        // Generates a short Branch link and turns it into an invite intent
        return callbackFlow<String> {
            val linkProperties = BranchPropertiesApplier.apply(LinkProperties(), properties)
            // The callback sends the URL and then closes the channel, so the flow ends after one
            // Intent.
            BranchUniversalObject().generateShortUrl(context, linkProperties) { url, error ->
                if (url == null) {
                    cancel("There was an error creating a branch deeplink: ${error?.message}")
                }
                trySendBlocking(url).onFailure { throwable ->
                    if (throwable != null) {
                        logToFirebase.invoke(throwable, "Failed to generate Branch deeplink")
                    }
                }
                channel.close()
            }
            // Keeps the producer suspended until the async callback closes the channel, because
            // callbackFlow fails if its block returns while the channel is still open.
            awaitClose { }
        }.map { inviteUrlHandler(it, properties) }
    }

    override fun getStoredProperties(context: Context): BranchProperties? =
        Branch.getAutoInstance(context).latestReferringParams?.let {
            try {
                // A successful decode also marks the provider ready. An IllegalArgumentException,
                // which includes serialization errors, yields null and leaves the flag unchanged.
                JsonProvider.json().decodeFromString<BranchProperties>(it.toString()).also { initialized = true }
            } catch (e: IllegalArgumentException) {
                null
            }
        }

    override fun initSession(activity: Activity, branchSetupCompleteListener: (BranchProperties?) -> Unit) {
        val intentUri = activity.intent.data
        // Passing the intent's data URI lets Branch read the link that opened the activity. The
        // result arrives later in handleBranchResult.
        Branch.sessionBuilder(activity)
            .withCallback { jsonResult: JSONObject?, error: BranchError? ->
                handleBranchResult(branchSetupCompleteListener, jsonResult, error)
            }.withData(intentUri)
            .init()

    }

    private fun handleBranchResult(
        branchSetupCompleteListener: (BranchProperties?) -> Unit,
        jsonResult: JSONObject?,
        error: BranchError?,
    ) {
        try {
            val properties = jsonResult?.let {
                JsonProvider.json().decodeFromString<BranchProperties>(it.toString())
            }
            // The listener runs before the flag is set and before any error is logged. A null
            // jsonResult gives the listener null and leaves the provider not ready.
            branchSetupCompleteListener.invoke(properties)
            if (jsonResult != null) {
                initialized = true
            }
            if (error != null) {
                logToFirebase.invoke(IllegalStateException("There was a problem initializing Branch"), error.message)
            }
        } catch (e: IllegalArgumentException) {
            // A decode failure still reaches the listener, with null.
            branchSetupCompleteListener.invoke(null)
        }
    }

}
