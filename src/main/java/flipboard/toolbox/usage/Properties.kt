/*
 * Copies the usage manager's app, user and session state, plus the device's OS release and model,
 * into plain fields. The constructor fills them once through init, and init can be called again to
 * refill the same object with fresh values.
 */
package flipboard.toolbox.usage

import android.os.Build

/**
 * The app and device state a usage event carries, read from the [UsageManager] when the event is
 * created (and read again when a pooled event is reused).
 */
class Properties(usageManager: UsageManager) {
    /**
     * Wall-clock milliseconds of the last init call, so a refilled object carries the refill time
     * rather than its creation time.
     */
    var time: Long = 0
    var app_version: String? = null
    var app_mode: String? = null
    var variant: String? = null
    var activated_version: String? = null
    var referring_campaign: String? = null
    var network: String? = null
    var network_operator: String? = null
    var udid: String? = null
    var userid: Long = 0
    var session_id: String? = null
    var dark_theme: Boolean = false
    var from_briefing: Boolean? = null
    var experiments: String? = null
    var content_guide_edition: String? = null
    var utc_offset: Int = 0
    var os_version: String? = null
    var device_model: String? = null

    /**
     * Runs the fill at construction, so a new object needs no separate init call.
     */
    init {
        init(usageManager)
    }

    /**
     * Assigns every field, including nulls coming from the manager, so nothing from an earlier
     * fill survives.
     */
    fun init(usageManager: UsageManager) {
        time = System.currentTimeMillis()
        app_version = usageManager.version
        app_mode = usageManager.appMode
        variant = usageManager.variant
        activated_version = usageManager.activatedVersion
        referring_campaign = usageManager.referringCampaign
        network = usageManager.network
        network_operator = usageManager.networkOperatorName
        udid = usageManager.udid
        userid = usageManager.userId
        session_id = usageManager.sessionId
        dark_theme = usageManager.isInDarkTheme
        from_briefing = usageManager.fromBriefing
        experiments = usageManager.runningExperiments
        content_guide_edition = usageManager.contentGuideEdition
        utc_offset = usageManager.utcOffsetMinutes
        // These two come from android.os.Build, not from the usage manager.
        os_version = Build.VERSION.RELEASE
        device_model = Build.MODEL
    }
}
