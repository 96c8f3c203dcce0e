/*
 * Builds the intents that launch ComposeBridgeActivity and rebuilds presenters from their extras.
 * createCommentaryIntent caches the item with its section, then writes the presenter type, the
 * origin page, the tab ordinal, two flags, and the section and item ids. createCommentaryPresenter
 * reads the same keys back, finds the section on the current user and the item in that section,
 * and reports to CrashReporter and returns null if either is missing. The key strings on both
 * sides must match.
 */
package com.flipboard.composeMigration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.commentary.CommentTab
import app.commentary2.CommentaryMode
import app.startup.CrashReporter
import com.flipboard.evsafen.CustomFeedPresenter
import com.flipboard.composeMigration.presenter.CommentaryPresenter
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.Section

internal fun ComposeBridgeActivity.createCommentaryPresenter(extras: Bundle): CommentaryPresenter? {
    val section = findSection(extras) ?: return null
    val item = findFeedItem(extras, section) ?: return null

    // The origin page is required; if it is missing, this throws rather than returning null.
    val fromPage = requireNotNull(extras.getString("extra_nav_from"))
    val commentaryDisplayType =
        CommentTab.values()[extras.getInt("extra_commentary_display_type")]
    val expandCommentOnOpen =
        extras.getBoolean("extra_expand_comment_on_open", false)
    val isMagazineComment =
        extras.getBoolean("extra_is_magazine_comment", false)
    return CommentaryPresenter(
        this,
        item,
        section,
        commentaryDisplayType,
        expandCommentOnOpen,
        isMagazineComment,
        fromPage
    )
}

internal fun ComposeBridgeActivity.createCustomFeedPresenter(extras: Bundle): CustomFeedPresenter {
    val fromPage = requireNotNull(extras.getString("extra_nav_from"))
    return CustomFeedPresenter(this, fromPage)
}

internal fun ComposeBridgeActivity.Companion.createCommentaryIntent(
    context: Context,
    item: FeedItem,
    section: Section,
    commentaryDisplayType: CommentTab,
    expandCommentOnOpen: Boolean,
    isMagazineComment: Boolean,
    navFrom: String
): Intent {
    // The item is stored with its section before launch, since only the section and item ids
    // travel in the intent.
    FeedItemCache.putItemInSection(section, item)
    val intent =
        createPresenterIntent(context, CommentaryMode.Commentary, navFrom)
    intent.putExtra("extra_commentary_display_type", commentaryDisplayType.ordinal)
    intent.putExtra("extra_expand_comment_on_open", expandCommentOnOpen)
    intent.putExtra("extra_is_magazine_comment", isMagazineComment)
    putSectionId(intent, section)
    putItemId(intent, item)
    return intent
}

internal fun ComposeBridgeActivity.Companion.createPresenterIntent(
    context: Context,
    presenterType: CommentaryMode,
    navFrom: String
): Intent =
    Intent(context, ComposeBridgeActivity::class.java).apply {
        putExtra("extra_presenter_type", presenterType.ordinal)
        putExtra("extra_nav_from", navFrom)
    }

private fun findFeedItem(extras: Bundle, section: Section): FeedItem? {
    val itemId = extras.getString("extra_item_id")
    // itemId is passed even when the extra is absent and so null; only a null item counts as a
    // failure.
    val item = section.findItemByIdOrDefault(itemId)
    if (item == null) {
        CrashReporter.reportThrowable(
            IllegalStateException("can't find item"),
            "section [ID: ${section.remoteId}, type: ${section.feedType}, item count: ${section.items.size}], " +
                    "item ID: $itemId, item cache count: ${FeedItemCache.size()}, extras: $extras")
        return null
    }
    return item
}

private fun findSection(extras: Bundle): Section? {
    // A missing section id throws, while an id the current user does not have is reported and
    // gives null, so the activity can finish.
    val sectionId = requireNotNull(extras.getString("extra_section_id"))
    val section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
    if (section == null) {
        CrashReporter.reportThrowable(
            IllegalStateException("can't find section"),
            "section ID: $sectionId, extras: $extras")
        return null
    }
    return section
}

private fun putItemId(intent: Intent, item: FeedItem) {
    intent.putExtra("extra_item_id", item.id)
}

private fun putSectionId(intent: Intent, section: Section) {
    intent.putExtra("extra_section_id", section.remoteId)
}

internal fun Bundle.getPresenterType(): CommentaryMode =
    requireNotNull(CommentaryMode.values().getOrNull(getInt("extra_presenter_type", -1)))
