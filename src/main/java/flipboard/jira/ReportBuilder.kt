/*
 * Once a new issue exists, uploads the diagnostic attachments for it and hands its key back to the
 * caller. It is used in ReportIssueActivity's flatMapCompletable, so it runs only after
 * createIssue succeeds, and its Completable decides whether the send ends in the success or the
 * failure dialog. Each attachment is built on the calling thread from app-wide singletons and from
 * the activity's currentSection, intent extras and screenshotUri. Most parts are serialized to
 * pretty JSON; any part whose source or serialization is null is passed on as null.
 */
package flipboard.jira

import androidx.core.net.toFile
import app.experiments.ExperimentsManager
import extensions.toTextRequestBody
import flipboard.io.FavoritesManager
import flipboard.io.RequestLogManager
import flipboard.jira.model.IssueResponse
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDiagnostics
import flipboard.service.SettingsPrefs
import flipboard.util.FlipLogger
import json.toPrettyJson
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class ReportBuilder(
    private val onIssueKey: (String) -> Unit,
    private val activity: ReportIssueActivity
) : Function<IssueResponse, Completable> {
  override fun apply(issueResponse: IssueResponse): Completable {
    // The key is reported before any attachment is built or sent, so the caller still learns it if
    // the upload fails.
    onIssueKey(issueResponse.key)

    // The list is read once, so the full request log and the ad-request subset come from the same
    // snapshot, and both are capped at the first 200 entries.
    val logs = RequestLogManager.getLogs().take(200)

    return FlipboardManager.instance.jiraManager.service.addAttachments(
        issueResponse.key,
        FlipboardManager.instance.userInfo.toPrettyJson()?.toTextRequestBody(),
        activity.currentSection?.let { section ->
          mapOf(
              "inUserToc" to section.isInUserToc,
              "loading" to section.isFetching,
              "EOF" to section.isEOF,
              "actionRefresh" to section.actionRefresh,
              "toc_data" to section.tocSectionForEdit,
              "meta" to section.meta,
              "sidebar" to section.sidebarGroups.blockingMostRecent(emptyList()).first(),
              "items" to section.itemsLoaded
          ).toPrettyJson()
        }?.toTextRequestBody(),
        activity.intent.getStringExtra("extra_items_on_page")?.toTextRequestBody(),
        FlipboardManager.instance.currentUser.userState?.toPrettyJson()?.toTextRequestBody(),
        SettingsPrefs.getGlobalSharedPrefs().all.toPrettyJson()?.toTextRequestBody(),
        SettingsPrefs.getGlobalUserSharedPrefs().all.toPrettyJson()?.toTextRequestBody(),
        FavoritesManager.getCacheMap().toPrettyJson()?.toTextRequestBody(),
        logs.toPrettyJson()?.toTextRequestBody(),
        logs.filter { RequestLogEntry.isAdApiRequest(it.url) }.toPrettyJson()?.toTextRequestBody(),
        activity.screenshotUri?.toFile()?.let { it.asRequestBody("image/*".toMediaTypeOrNull()) },
        ExperimentsManager.getAllExperiments().toRequestBody("text/plain".toMediaTypeOrNull()),
        FlipboardManager.instance.networkManager.let { networkManager ->
          mapOf(
              "connected" to networkManager.isConnected,
              "wifi" to networkManager.isWifi,
              "paused" to networkManager.isPaused,
              "network_type" to networkManager.connectionType,
              "is_metered" to networkManager.isMetered,
              "reduce_data_use_setting" to networkManager.pushMode,
              "available" to networkManager.isNetworkAvailable
          ).toPrettyJson()
        }?.toTextRequestBody(),
        ServiceDiagnostics.collect().toPrettyJson()?.toTextRequestBody(),
        FlipLogger.readLogcat()?.toTextRequestBody()
    )
  }
}
