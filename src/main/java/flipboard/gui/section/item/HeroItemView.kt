/*
 * Shows a section's hero card in a carousel: tile image, title, item-type label, author name with
 * an optional verified badge and avatar, a section-actions button and an overflow button. bind
 * fills these views from the feed item and wires click handlers to the private helpers. Those
 * helpers open section menus, the author's section or the article info for the item. The stored
 * feedItem backs getItem, so bind must succeed once before that is called. homeCarouselCover must
 * be set before bind for the actions button to appear.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidSectionLink
import dk.setTextAndReserveSpace
import flipboard.gui.FLMediaView
import flipboard.gui.OverflowMenu
import flipboard.gui.board.showSectionEditMenu
import flipboard.gui.board.BoardCustomizePresenter
import app.startup.MagazineActions
import flipboard.gui.section.AnchoredSectionView
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigation
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import app.messaging.NoOpConsumer
import app.startup.AuthorSectionLinkFactory
import util.findActivity
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class HeroItemView(context: Context) : ConstraintLayout(context), CarouselPage {
  /**
   * Read only in bind; while it is false the section-actions button is always hidden.
   */
  var homeCarouselCover = false
  private lateinit var feedItem: FeedItem
  /**
   * Inflating with this view as root attaches the layout, so every view below is looked up inside
   * it during construction.
   */
  private val heroItemViewLayout: View = LayoutInflater.from(context).inflate(LayoutIds.heroItemView, this)
  private val heroImage: FLMediaView = heroItemViewLayout.findViewById(ViewIds.heroItemImage)
  private val sectionActions: ImageView = heroItemViewLayout.findViewById(ViewIds.heroItemSectionActions)
  private val titleView: TextView = heroItemViewLayout.findViewById(ViewIds.heroItemTitle)
  private val headerDetailContainer: View = heroItemViewLayout.findViewById(ViewIds.heroItemHeaderDetailContainer)
  private val itemTypeView: TextView = headerDetailContainer.findViewById(ViewIds.carouselItemType)
  private val publisherDetailContainer: View = heroItemViewLayout.findViewById(ViewIds.heroItemPublisherDetailContainer)
  private val publisherAvatar: FLMediaView = publisherDetailContainer.findViewById(ViewIds.itemPublisherAvatar)
  private val curatorNameView: TextView = publisherDetailContainer.findViewById(ViewIds.itemCuratorName)
  private val overflowButton: View = heroItemViewLayout.findViewById(ViewIds.itemActionBarOverflow)

  override fun bind(currentSection: Section?, section: Section?, feedItem: FeedItem?) {
    // A null section or item leaves every view and the stored item exactly as they were.
    if (section == null) return
    if (feedItem == null) return

    this.feedItem = feedItem

    val tileImage = feedItem.section?.tileImage
    if (tileImage != null) {
      heroImage.visibility = View.VISIBLE
      ImageLoader.createRequestFactory(context).fromImage(tileImage).intoMediaView(heroImage)
    } else {
      heroImage.visibility = View.GONE
    }

    // The first argument wins when it is present. The actions icon and menu follow mainSection,
    // while the overflow button uses section.
    val mainSection = currentSection ?: section
    val actionsImage = sectionActions
    // Example: a followed magazine cover shows the button with the section menu icon, and a topic
    // cover gets the customize icon. A section that is unfollowed, not personalized and not
    // dynamic hides the button.
    if (homeCarouselCover && (mainSection.shouldPersonalize || mainSection.meta.dynamicFeed
            || mainSection.isFollowing())) {
      actionsImage.visibility = View.VISIBLE
      // Customizable sections get the customize icon, everything else the section menu icon
      if (mainSection.isCoverStories || mainSection.isTopic || mainSection.isBoard && !mainSection.isBoardWithoutRoot) {
        actionsImage.setImageResource(DrawableIds.customizeIcon)
        actionsImage.setBackgroundResource(DrawableIds.customizeIconBackground)
      } else {
        actionsImage.setImageResource(DrawableIds.sectionMenuIcon)
        // Resource 0 clears a customize background left from an earlier bind.
        actionsImage.setBackgroundResource(0)
      }
      actionsImage.setOnClickListener { v -> onSectionOverflowClick(mainSection, actionsImage, v) }
    } else {
      actionsImage.visibility = View.GONE
    }

    titleView.text = feedItem.title

    val authorSectionLink = AuthorSectionLinkFactory.toAuthorSectionLink(feedItem)
    // 0 means no drawable, so a badge from an earlier bind is removed when the item is not
    // verified.
    val verifiedImageResource = if (feedItem.verifiedType != null) DrawableIds.verifiedBadge else 0
    curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedImageResource, 0)
    curatorNameView.setTextAndReserveSpace(feedItem.authorDisplayName)
    val publisherAvatarImage = feedItem.authorImage
    if (publisherAvatarImage != null) {
      publisherAvatar.visibility = View.VISIBLE
      ImageLoader.createRequestFactory(context).circleCrop().fromImage(publisherAvatarImage).intoMediaView(publisherAvatar)
    } else {
      publisherAvatar.visibility = View.GONE
    }

    itemTypeView.setTextAndReserveSpace(context.getText(StringIds.heroItemTypeLabel))

    // The author link is computed once per bind, and a null link makes this click do nothing.
    publisherDetailContainer.setOnClickListener { v ->
      openSectionLink(authorSectionLink, this, v)
    }

    overflowButton.setOnClickListener { v -> openFeedItem(this, section, feedItem, v) }

  }


  override fun getItem(): FeedItem = feedItem
  override fun getView(): HeroItemView = this

  fun isFullWidth(): Boolean {
    return false
  }

  fun isHeaderHidden(pos: Int): Boolean {
    return false
  }

  // Opens the menu that matches the kind of section shown on the cover
  private fun onSectionOverflowClick(section: Section, actionsView: ImageView, v: View) {
    // Order matters here: boards without a root must be caught before the general board branch,
    // which would otherwise open the customize screen for them. A magazine missing from the
    // current user's magazines opens nothing, and a section matching no branch opens nothing
    // either.
    if (section.isMagazine) {
      val magazine =
          FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)
      if (magazine == null) return
      MagazineActions.showMagazineMenu(
          actionsView.findActivity(), section, magazine, UsageEvent.MethodEventData.overflow_menu,
          "home_carousel"
      )
    } else if (section.isBoardWithoutRoot) {
      showSectionEditMenu(
          actionsView.findActivity(), section, UsageEvent.MethodEventData.cover,
          "home_carousel"
      )
    } else if (section.isCoverStories || section.isTopic || section.isBoard) {
      BoardCustomizePresenter.show(
          actionsView.findActivity(), section, UsageEvent.MethodEventData.cover,
          "home_carousel"
      )
    } else if (section.meta.dynamicFeed) {
      val overflowMenu = OverflowMenu(actionsView.context, v)
      overflowMenu.addItem(StringIds.optOut) {
        FavoritesManager.optOut(section).subscribe(NoOpConsumer())
      }
      overflowMenu.show()
    }
  }

  private fun openSectionLink(sectionLinkParam: ValidSectionLink?, view: HeroItemView, v: View) {
    if (sectionLinkParam == null) return
    SectionLauncher.Factory.create(sectionLinkParam)
        .start(view.context, "sectionLink")
  }

  private fun openFeedItem(
      view: HeroItemView,
      section: Section,
      feedItem: FeedItem,
      v: View
  ) {
    // view.view is this view itself, so the article info anchors to the whole hero card, marked
    // collapsed, selected and enabled.
    SectionActionRouter.handleArticleInfo(
        SectionNavigation(
            view.findActivity(), section, "layout"
        ),
        AnchoredSectionView.AnchoredFeedItemView(
            feedItem, view.view,
            collapsed = true, selected = true, enabled = true
        )
    )
  }
}
