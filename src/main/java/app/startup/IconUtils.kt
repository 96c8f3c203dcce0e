package app.startup

import androidx.core.content.ContextCompat
import flipboard.gui.FLChameleonImageView
import flipboard.model.ConfigService
import res.ColorIds
import res.DrawableIds
import res.IconIds

/**
 * The icons of the social action buttons for a service, and their tint.
 */
object IconUtils {

    @JvmStatic
    fun commentIcon(service: ConfigService?): Int = IconIds.comment

    /** Mastodon-style services ("favorite") like with a star, the others with the like icon. */
    @JvmStatic
    fun likeIcon(service: ConfigService?): Int =
        if (service?.likeIconStyle == "favorite") DrawableIds.mastodonLike else DrawableIds.like

    /** Services that share by reposting ("retweet"/"repost") show the repost icon. */
    @JvmStatic
    fun shareIcon(service: ConfigService?): Int =
        if (service?.shareIconStyle == "retweet" || service?.shareIconStyle == "repost") DrawableIds.repost else DrawableIds.share

    @JvmStatic
    fun flipIcon(): Int = DrawableIds.flip

    /** Light on dark backgrounds (invert), otherwise the action tint; a pressed button uses the selected colour. */
    @JvmStatic
    fun tintIcon(icon: FLChameleonImageView, pressed: Boolean, invert: Boolean) {
        val colorRes = when {
            invert -> ColorIds.actionTintOnDark
            pressed -> ColorIds.topic_selected
            else -> ColorIds.actionTint
        }
        icon.setDefaultColor(ContextCompat.getColor(icon.context, colorRes))
    }
}
