package dialogs

import androidx.core.content.edit
import flipboard.service.SettingsPrefs

/** State of the "Privacy Policy Updated" prompt. */
object LengthenUrlSubject {
    private const val KEY_PRIVACY_POLICY_SEEN = "privacy_policy_updated_seen_time"

    /** Stores when the prompt was last seen; 0 makes it show again. */
    fun reset(seenTime: Long) {
        SettingsPrefs.getGlobalSharedPrefs().edit { putLong(KEY_PRIVACY_POLICY_SEEN, seenTime) }
    }

    /**
     * Shows the "Privacy Policy Updated" prompt when [reset] was given 0 and [activity]'s fragments
     * are resumed, and records it as seen. Returns true when the prompt was shown.
     */
    fun isPrivacyPolicyChanged(activity: flipboard.activities.FlipboardActivity): Boolean {
        if (SettingsPrefs.getGlobalSharedPrefs().getLong(KEY_PRIVACY_POLICY_SEEN, -1L) != 0L || !activity.isFragmentsResumed) return false
        val dialog = AlertDialogFragment()
        dialog.setTitle(res.StringIds.privacy_policy)
        dialog.setPositiveText(res.StringIds.ok)
        dialog.showIfActive(activity, "privacy_policy_updated")
        reset(System.currentTimeMillis())
        return true
    }
}
