/*
 * Implements UserSession with fixed values. Every flag is false, every string is empty, every list
 * is empty, and each data object is a new instance made once when the session is constructed.
 * Every setter, setService, setAuthKey and clearCache does nothing. Building or submitting a
 * request returns a new empty RequestPayload, and parsing a response returns a new ServiceData.
 * Both page fetches return Outcome.Failure carrying an UnsupportedOperationException instead of
 * throwing.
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
import storage.DataStorage

/**
 * Stand-in for Sourcepoint CMP (not served here): the consent library's session. No consent
 * service is reachable, so the session is never ready nor logged in, holds empty data, ignores
 * what it is given, and every page fetch fails.
 */
internal class UserSessionImpl(
    private val dataStorage: DataStorage,
    override val spConfig: SpConfig
) : UserSession {
    /**
     * The given service is ignored, so later reads show no trace of it.
     */
    override fun setService(service: ServiceEntry) {}
    override fun submitRequest(request: ServiceData): RequestPayload = RequestPayload()
    override fun clearCache() {}

    override val links: StoreData = StoreData()
    /**
     * isReady and isLoggedIn are vals with no setter, so they stay false for the life of the
     * object.
     */
    override val isReady: Boolean = false
    override val isLoggedIn: Boolean = false
    override fun setAuthKey(authKey: String) {}
    override val userId: String = ""
    override val isPremium: Boolean = false
    override val serverUrl: String = ""
    override val preferences: SourceData = SourceData()
    override val prefs: PrefsData = PrefsData()
    override val locale: String = ""
    override val settings: SettingsData = SettingsData()
    override val account: AccountData = AccountData()
    /**
     * currentAccount holds the very same AccountData instance as account, so the two always
     * compare identical.
     */
    override val currentAccount: AccountData = account
    override val profile: ProfileData = ProfileData()
    override val notifications: NotificationData = NotificationData()
    override val token: String = ""
    override val subscriptions: List<Subscription> = emptyList()

    /**
     * avatarUrl likewise returns the profile object itself, typed as ProfileData rather than a url
     * string.
     */
    override val avatarUrl: ProfileData = profile

    /**
     * Returns an empty string for any section. getSectionList below returns a new empty
     * SectionList on each call.
     */
    override fun getTitle(section: SectionInfo): String = ""

    override fun getSectionList(section: SectionInfo): SectionList = SectionList()

    override fun setStore(storage: StoreData) {}
    override fun setSettings(settings: SettingsData) {}
    override fun setLimits(limits: AccountData?) {}
    override fun setUpdates(updates: AccountData?) {}
    override fun setSource(source: SourceData) {}
    override fun setSessionId(sessionId: String) {}
    override fun setDeviceId(deviceId: String) {}
    override fun setAvatar(url: ProfileData?) {}
    override fun setUserName(name: String) {}
    override fun setEmail(email: String) {}
    override fun setPrefs(prefs: PrefsData) {}
    override fun setProfile(profile: ProfileData?) {}

    /**
     * Each call returns a new RequestPayload and never reads data, as submitRequest does too.
     */
    override fun createRequest(data: ServiceData): RequestPayload = RequestPayload()

    override fun parseResponse(serviceUrl: String, response: JSONObject): ServiceData = ServiceData()

    /**
     * The failure is returned rather than thrown, so callers see it through Outcome. In the cached
     * variant below, forceRefresh and stringId change nothing.
     */
    override fun fetchPage(section: SectionInfo, itemId: String, pageType: PageType): Outcome<PageData> =
        Outcome.Failure(UnsupportedOperationException("consent service unavailable"))

    override fun fetchPageWithCache(
        section: SectionInfo,
        itemId: String,
        pageType: PageType,
        forceRefresh: Boolean,
        stringId: String
    ): Outcome<PageData> = Outcome.Failure(UnsupportedOperationException("consent service unavailable"))
}
