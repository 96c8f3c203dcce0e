/*
 * Fills a SuggestedTileView from a FeedItem and launches the suggested section when the tile is
 * tapped. bind stores the suggested section and item on the tile itself. The click listener, set
 * once, reads them back from the tile, so a tap before any bind, or with no section resolved, does
 * nothing.
 */
package app.feed

import android.content.Context
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.SuggestedTileView
import flipboard.model.FeedItem
import flipboard.service.Section
import app.startup.FeedItemUtils
import app.startup.prefixWithColoredHash
import util.setTextOrHide
import flipboard.util.ImageLoader
import res.StringIds

class SuggestedTileBinder(private val tile: SuggestedTileView, section: Section?, navFrom: String) {
    init {
        // Launch passes navFrom, the enclosing section's remote id (null when no section was
        // given) and the tile item's id.
        tile.setOnClickListener { v ->
            tile.suggestedSection?.let { suggestedSection ->
                tile.tileItem?.let { tileItem ->
                    SectionLauncher.Factory.fromSection(suggestedSection)
                        .start(v.context, navFrom, section?.remoteId, tileItem.id)
                }
            }
        }
    }

    fun bind(tileItem: FeedItem) {
        val suggestedSection = FeedItemUtils.getSectionForItem(tileItem)
        tile.suggestedSection = suggestedSection
        tile.tileItem = tileItem

        // Only "topic" feeds get the coloured hash prefix; other titles pass through unchanged,
        // including null.
        tile.titleView.setTextOrHide(formatTitle(tileItem.title, suggestedSection?.feedType))

        ImageLoader.createRequestFactory(tile.context).fromImage(tileItem.availableImage).intoMediaView(tile.imageView)

        val authorName = tileItem.authorDisplayName
        // A byline appears only for a magazine section with an author name; otherwise null is set.
        tile.primarySubTitleView.setTextOrHide(
            if (suggestedSection?.isMagazine == true && authorName != null)
                buildByline(tile.context, authorName)
            else
                null
        )

        tile.secondarySubTitleView.setTextOrHide(tileItem.section?.run {
            // A count of 0 or less, or no section on the item, sets null; a positive count goes
            // through the human-readable follower formatter.
            if (followers > 0)
                formatFollowerCount(tile.context, followers)
            else
                null
        });
    }

    private fun buildByline(context: Context, authorName: String) =
        context.getString(StringIds.magazineByline, authorName)

    private fun formatFollowerCount(context: Context, followerCount: Int) =
        AvatarDrawables.getHumanReadableFollowerCount(context, followerCount.toLong())

    private fun formatTitle(title: String?, feedType: String?) =
        if (feedType == "topic") title?.prefixWithColoredHash() else title
}
