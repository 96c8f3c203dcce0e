/*
 * Builds the secondary toolbar and overflow menu items for a Custom Tab that shows social actions,
 * and turns their broadcast clicks into SocialActionType callbacks. attachCoreActions stores the
 * states and listener in object-wide fields and installs a RemoteViews toolbar. addMenuItems adds
 * menu entries whose PendingIntents each carry an action string. onActionClick only works after
 * attachCoreActions has run: it maps a clicked view id or action string to a type, calls the
 * listener, then redraws the toolbar through the launcher's session so the like icon and counts
 * reflect the current state.
 */
package app.customtabs

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.graphics.drawable.toBitmap
import com.flipboard.customTabs.CustomTabsReceiver
import flipboard.gui.SocialCardLabels
import flipboard.gui.section.ServiceType
import flipboard.gui.section.ServiceType.EXTERNAL
import flipboard.gui.section.ServiceType.FLIPBOARD
import flipboard.gui.section.ServiceType.MASTODON
import flipboard.gui.section.CountViewState
import flipboard.gui.section.SocialActionType
import flipboard.gui.section.SocialStates
import flipboard.gui.section.commentState
import flipboard.gui.section.externalRepostState
import flipboard.gui.section.flipState
import flipboard.gui.section.likeState
import flipboard.gui.section.mastodonBoostState
import flipboard.gui.section.mastodonLikeState
import flipboard.gui.section.shareState
import flipboard.service.FlipboardManager
import res.ColorIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import dk.ColorUtils
import util.PendingIntentCompat
import util.RxUtils

object CustomTabsActions {
    /**
     * Shared by every toolbar PendingIntent, so each rebuild with FLAG_UPDATE_CURRENT updates the
     * same PendingIntent rather than creating another.
     */
    private const val requestCode = 8_765_309
    /**
     * The toolbar views that respond to taps; Custom Tabs reports which one of them was tapped.
     */
    private val iconResIds = intArrayOf(
        ViewIds.likeIcon,
        ViewIds.commentIcon,
        ViewIds.flipIcon,
        ViewIds.shareIcon,
    )

    /**
     * Kept between calls because a click arrives later through the receiver; both are null until
     * attachCoreActions runs, and onActionClick does nothing while either one is null.
     */
    private var currentStates: SocialStates? = null
    private var clickListener: ((SocialActionType) -> Unit)? = null

    fun CustomTabsIntent.Builder.attachCoreActions(
        context: Context,
        coreActionStates: SocialStates,
        onCoreActionClick: (SocialActionType) -> Unit,
    ): CustomTabsIntent.Builder {
        currentStates = coreActionStates
        clickListener = onCoreActionClick

        setSecondaryToolbarViews(
            buildRemoteViews(context, coreActionStates),
            iconResIds,
            buildReceiverPendingIntent(context),
        )

        return this
    }

    /**
     * Adds four fixed entries and at most one style-specific fifth entry. Each entry gets its own
     * request code because Intent equality ignores extras, so with a shared code
     * FLAG_UPDATE_CURRENT would give every item the last action string.
     */
    fun CustomTabsIntent.Builder.addMenuItems(
        context: Context,
        serviceId: String?,
        coreActionsConfiguration: ServiceType,
    ): CustomTabsIntent.Builder = apply {
        val service = FlipboardManager.instance.getConfigService(serviceId)
        // Capitalizes only the first character and keeps the rest, e.g. "like" becomes "Like".
        val likeActionString = SocialCardLabels.getLikeActionLabel(context, service).replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        addMenuItem(
            likeActionString,
            buildActionPendingIntent(context, 555, ActionId.Like.id),
        )

        addMenuItem(
            context.getString(StringIds.actionComment),
            buildActionPendingIntent(context, 556, ActionId.Comment.id),
        )

        addMenuItem(
            context.getString(StringIds.actionFlip),
            buildActionPendingIntent(context, 557, ActionId.Flip.id),
        )

        addMenuItem(
            context.getString(StringIds.actionShare),
            buildActionPendingIntent(context, 558, ActionId.Share.id),
        )

        // Code 559 is reused here because the MASTODON and EXTERNAL branches exclude each other,
        // so at most one of them is added.
        if (coreActionsConfiguration == MASTODON) {
            addMenuItem(
                context.getString(StringIds.actionMastodonBoost),
                buildActionPendingIntent(context, 559, ActionId.MastodonBoost.id),
            )
        } else if (coreActionsConfiguration == EXTERNAL) {
            addMenuItem(
                context.getString(StringIds.actionExternalShare),
                buildActionPendingIntent(context, 559, ActionId.ExternalShare.id),
            )
        }
    }

    /**
     * id comes from a tapped toolbar view and actionId from a menu item's extra, and either one
     * can match. Branch order matters: a toolbar share tap is resolved by selectedStyle, while the
     * menu Share item always yields SHARE.
     */
    fun onActionClick(context: Context, id: Int, actionId: String?) {
        val states = currentStates ?: return
        val listener = clickListener ?: return

        when {
            id == ViewIds.likeIcon || actionId == ActionId.Like.id -> {
                val type = when (states.selectedStyle) {
                    MASTODON -> mastodonLikeState.type
                    FLIPBOARD, EXTERNAL -> likeState.type
                }
                // The like flag is flipped here before the listener runs, so the redraw below
                // shows the new state; the like count is not changed.
                states.likeState.flag = !states.likeState.flag
                listener.invoke(type)
            }
            id == ViewIds.commentIcon || actionId == ActionId.Comment.id -> {
                listener.invoke(SocialActionType.COMMENT)
            }
            id == ViewIds.flipIcon || actionId == ActionId.Flip.id -> {
                listener.invoke(SocialActionType.FLIP)
            }
            id == ViewIds.shareIcon -> {
                val type = when (states.selectedStyle) {
                    MASTODON -> mastodonBoostState.type
                    FLIPBOARD -> shareState.type
                    EXTERNAL -> externalRepostState.type
                }
                listener.invoke(type)
            }
            actionId == ActionId.Share.id -> {
                listener.invoke(SocialActionType.SHARE)
            }
            actionId == ActionId.ExternalShare.id -> {
                listener.invoke(SocialActionType.EXTERNAL_REPOST)
            }
            actionId == ActionId.MastodonBoost.id -> {
                listener.invoke(SocialActionType.MASTODON_BOOST)
            }
        }

        // Rebuilt from the same states object, so changes made above or by the listener appear;
        // with no session the toolbar stays as it is.
        CustomTabsLauncher.session?.setSecondaryToolbarViews(
            buildRemoteViews(context, states),
            iconResIds,
            buildReceiverPendingIntent(context)
        )
    }

    private fun buildRemoteViews(context: Context, coreActionStates: SocialStates): RemoteViews {
        val remoteViews = RemoteViews(context.packageName, LayoutIds.customTabsToolbar)

        // MASTODON uses its own like visuals; FLIPBOARD and EXTERNAL share likeState.
        val likeStyle = when (coreActionStates.selectedStyle) {
            MASTODON -> mastodonLikeState
            FLIPBOARD, EXTERNAL -> likeState
        }

        // Like icon: the selected resource when liked, otherwise the tinted default icon
        if (likeStyle.isSelected && coreActionStates.likeState.flag) {
            // minCount is passed as the image resource for the selected icon, and maxCount as the
            // drawable for the default icon.
            remoteViews.setImageViewResource(ViewIds.likeIcon, likeStyle.minCount)
        } else {
            // RemoteViews takes resource ids or bitmaps but not a tinted drawable, so the tint is
            // applied here and the result is turned into a bitmap.
            ColorUtils.tint(
                RxUtils.getDrawableCompat(context, likeStyle.maxCount),
                RxUtils.getColorCompat(context, ColorIds.iconTint)
            ).toBitmap().let {
                remoteViews.setImageViewBitmap(
                    ViewIds.likeIcon,
                    it,
                )
            }
        }

        val likeCount = coreActionStates.likeState.count
        // The text is set unless the style hides zero counts and the count is 0; e.g.
        // INVISIBLE_IF_ZERO with 0 skips the call and leaves the layout's own text, while a count
        // of 12 shows "12".
        if (!(likeStyle.countDisplay == CountViewState.CountDisplay.INVISIBLE_IF_ZERO && likeCount == 0)) {
            remoteViews.setTextViewText(
                ViewIds.likeCount, // Like count
                likeCount.toString()
            )
        }

        // Comment icon
        remoteViews.setImageViewResource(
            ViewIds.commentIcon,
            commentState.maxCount
        )
        val commentCount = coreActionStates.commentState.count
        // Same rule as the like count, but commentState's display mode always applies, whatever
        // the style.
        if (!(commentState.countDisplay == CountViewState.CountDisplay.INVISIBLE_IF_ZERO && commentCount == 0)) {
            remoteViews.setTextViewText(
                ViewIds.commentCount, // Comment count
                commentCount.toString()
            )
        }

        // Flip icon
        remoteViews.setImageViewResource(
            ViewIds.flipIcon,
            flipState.maxCount
        )
        val flipCount = coreActionStates.flipState.count
        if (!(flipState.countDisplay == CountViewState.CountDisplay.INVISIBLE_IF_ZERO && flipCount == 0)) {
            remoteViews.setTextViewText(
                ViewIds.flipCount, // Flip count
                flipCount.toString()
            )
        }

        // Share icon
        val shareIcon = when (coreActionStates.selectedStyle) {
            MASTODON -> mastodonBoostState
            FLIPBOARD -> shareState
            EXTERNAL -> externalRepostState
        }
        // Uses the same style mapping as a toolbar share tap in onActionClick, so the icon matches
        // the action it sends.
        remoteViews.setImageViewResource(
            ViewIds.shareIcon,
            shareIcon.maxCount
        )

        return remoteViews
    }

    /**
     * Mutable so Custom Tabs can add the id of the tapped toolbar view to the broadcast, which is
     * how a tap identifies its view.
     */
    private fun buildReceiverPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context.applicationContext, CustomTabsReceiver::class.java)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            requestCode,
            intent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, true)
        )
    }

    /**
     * Immutable, since the action string is fixed in the extra when the intent is created and
     * nothing is added later.
     */
    private fun buildActionPendingIntent(context: Context, id: Int, actionId: String): PendingIntent {
        val applicationContext = context.applicationContext
        val intent = Intent(context.applicationContext, CustomTabsReceiver::class.java).apply {
            putExtra("extra_menu_item_action", actionId)
        }
        return PendingIntent.getBroadcast(
            applicationContext,
            id,
            intent,
            PendingIntentCompat.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
    }

    /**
     * Strings sent as the "extra_menu_item_action" extra and matched again in onActionClick.
     */
    private enum class ActionId(val id: String) {
        Like("action_like"),
        Comment("action_comment"),
        Flip("action_flip"),
        Share("action_share"),
        ExternalShare("action_external_share"),
        MastodonBoost("action_mastodon_boost")
    }
}
