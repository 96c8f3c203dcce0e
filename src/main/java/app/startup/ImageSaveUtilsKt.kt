package app.startup

import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.canSaveImage(): Boolean {
    val availableImage = availableImage
    val canSaveImage = canSaveImage && availableImage != null && availableImage.canSaveImage
    // With no source URL, saving is refused regardless of the flags.
    val url = sourceURL ?: return false
    url.toHttpUrlOrNull()?.host?.let {
        if (ConfigManager.config.photoSaveDomainBlacklist.any { blacklistedDomain ->
                    it.lowercase().replace(Regex("www."), "") == blacklistedDomain.replace(
                            Regex("www."),
                            "")
                }) {
            return false
        }
    }

    return canSaveImage
}
