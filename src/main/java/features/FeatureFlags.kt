package features

import flipboard.service.FlipboardManager

/**
 * Feature switches kept in the app's preferences.
 */
object FeatureFlags {
    class Flag(private val key: String) {
        fun isEnabled(): Boolean = FlipboardManager.instance.preferences.getBoolean(key, false)

        fun setEnabled(enabled: Boolean) {
            FlipboardManager.instance.preferences.edit().putBoolean(key, enabled).apply()
        }
    }

    /** The NGL layout variant. */
    @JvmField
    val nglVariant = Flag("feature_ngl_variant")

    private val scroll = Flag("feature_scroll_enabled")

    /** Scroll view mode instead of flipping. */
    @JvmStatic
    var isScrollEnabled: Boolean
        get() = scroll.isEnabled()
        set(value) = scroll.setEnabled(value)

    @JvmStatic
    fun setNglEnabled(enabled: Boolean) {
        nglVariant.setEnabled(enabled)
    }
}
