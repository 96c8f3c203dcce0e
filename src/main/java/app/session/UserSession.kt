/*
 * Declares the contract for a user session: configuration and readiness, login and auth state,
 * account, profile, preferences, settings and subscriptions, each exposed through read-only
 * properties paired with setter methods. It also builds request payloads from service data, parses
 * JSON responses back into service data, and fetches pages, either directly or with a cache and a
 * force-refresh flag. The companion holds a string-choosing helper usable without a session
 * instance.
 */
package app.session

import config.SectionList
import config.SpConfig
import org.json.JSONObject
import pages.NotificationData
import pages.PageData
import pages.PageType
import pages.Subscription
import payload.ProfileData
import payload.RequestPayload
import results.Outcome
import sections.SectionInfo
import sessiondata.AccountData
import sessiondata.PrefsData
import sessiondata.ServiceData
import sessiondata.ServiceEntry
import sessiondata.SettingsData
import sessiondata.SourceData
import sessiondata.StoreData

interface UserSession {
    fun setService(service: ServiceEntry)
    fun submitRequest(request: ServiceData): RequestPayload
    fun clearCache()

    val spConfig: SpConfig
    val links: StoreData
    val isReady: Boolean
    val isLoggedIn: Boolean
    fun setAuthKey(authKey: String)
    val userId: String
    val isPremium: Boolean
    val serverUrl: String
    val preferences: SourceData
    val prefs: PrefsData
    val locale: String
    val settings: SettingsData
    val account: AccountData
    val currentAccount: AccountData
    val profile: ProfileData
    val notifications: NotificationData
    val token: String
    val subscriptions: List<Subscription>

    val avatarUrl: ProfileData

    fun getTitle(section: SectionInfo): String

    fun getSectionList(section: SectionInfo): SectionList

    fun setStore(storage: StoreData)
    fun setSettings(settings: SettingsData)
    fun setLimits(limits: AccountData?)
    fun setUpdates(updates: AccountData?)
    fun setSource(source: SourceData)
    fun setSessionId(sessionId: String)
    fun setDeviceId(deviceId: String)
    fun setAvatar(url: ProfileData?)
    fun setUserName(name: String)
    fun setEmail(email: String)
    fun setPrefs(prefs: PrefsData)
    fun setProfile(profile: ProfileData?)

    fun createRequest(data: ServiceData): RequestPayload

    fun parseResponse(serviceUrl: String, response: JSONObject): ServiceData

    fun fetchPage(
        section: SectionInfo,
        itemId: String,
        pageType: PageType
    ): Outcome<PageData>

    fun fetchPageWithCache(
        section: SectionInfo,
        itemId: String,
        pageType: PageType,
        forceRefresh: Boolean,
        stringId: String
    ): Outcome<PageData>

    companion object {
        // Uses attempt only when checking is requested and it holds non-blank text; otherwise falls back to override.
        fun pickString(
            override: String?,
            attempt: String?,
            shouldCheck: Boolean): String =
            if (shouldCheck && !attempt.isNullOrEmpty() && !attempt.isBlank()) {
                // The isNullOrEmpty test lets the compiler treat attempt as non-null here and in
                // isBlank. For example, pickString("a", "b", true) gives "b", while
                // pickString("a", "  ", true) gives "a" because the attempt is blank.
                attempt
            } else {
                // A null override becomes empty text, so the result is never null. For example,
                // pickString(null, "x", false) gives "".
                override ?: ""
            }
    }
}
