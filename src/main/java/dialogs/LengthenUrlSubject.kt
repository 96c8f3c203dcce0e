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
}
