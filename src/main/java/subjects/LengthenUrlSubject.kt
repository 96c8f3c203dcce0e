package subjects

import android.app.Activity
import androidx.core.content.edit
import app.startup.LengthenedUrlHelper
import flipboard.model.LengthenURLResponse
import flipboard.service.SectionEventBus
import flipboard.service.SettingsPrefs
import flipboard.service.UserSession
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.subjects.Subject
import json.JsonUtil

/**
 * The short link the Play Store install referral carried, once the server lengthened it.
 * InstallReferrerHelper feeds [subject] and stores the response under
 * "key_playstore_flipit_redirect"; first launch and home open it from there.
 */
object LengthenUrlSubject {
    private const val KEY_REDIRECT = "key_playstore_flipit_redirect"

    /** Replays the response to subscribers that come after it arrived. */
    val subject: Subject<LengthenURLResponse> = ReplaySubject.create()

    val lengthenUrlResponses: Observable<LengthenURLResponse>
        get() = subject.hide()

    /** Changes of the signed-in user. */
    val userChanges = SectionEventBus<UserSession>()

    private fun pendingResponse(): LengthenURLResponse? {
        val json = SettingsPrefs.getGlobalSharedPrefs().getString(KEY_REDIRECT, null)
        if (json.isNullOrBlank()) return null
        return JsonUtil.fromJson(json, LengthenURLResponse::class.java)
    }

    fun hasPendingUrl(): Boolean = LengthenedUrlHelper.hasLengthenedUrl(pendingResponse())

    /** Opens the stored referral link once; it is removed so it is not opened again. */
    fun openPendingUrl(activity: Activity, navFrom: String) {
        val response = pendingResponse() ?: return
        SettingsPrefs.getGlobalSharedPrefs().edit { remove(KEY_REDIRECT) }
        if (LengthenedUrlHelper.hasLengthenedUrl(response)) {
            LengthenedUrlHelper.openLengthenedUrl(activity, response.result, navFrom, null)
        }
    }

    /** A referral that arrived after first launch is opened when home comes to the front. */
    fun onActivityResumed(activity: Activity) {
        if (hasPendingUrl()) {
            openPendingUrl(activity, "referral")
        }
    }
}
