/*
 * Turns a list of groups into the pages of a flipping section feed. A pager adapter builds one
 * page per position from its current groups and adds it to the FlipView container. With a
 * subsections bar, the first page is first wrapped in a frame together with that bar and a
 * carousel view. createPage picks the kind of page from the group's page type and ad, then walks
 * the items against the template areas, choosing each view through createItemView and adjusting
 * the page's full-bleed, margin and header flags. createItemView is an ordered first-match chain
 * that can recurse to wrap an inner view and falls back to a message placeholder. The adapter
 * keeps a set of muted item IDs, filled from the user's mute events, and a pool of header toolbars
 * that destroyed pages give back for new pages to reuse.
 */
package flipboard.gui.section

import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import dk.ColorUtils
import dk.StringUtils
import dk.ToolbarHolder
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.ArticleLayoutView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.FeedItemCardView
import flipboard.gui.section.FeedItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.MagazineCarouselView
import flipboard.gui.section.item.MessageViewHolder
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.MraidAdxItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PageboxPromptView
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionItemStyle
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.SimilarItemsView
import flipboard.gui.section.item.StatusItemComposeView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.StoryBoardView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.section.item.VideoCardItemView
import flipboard.gui.section.item.VideoCarouselItemView
import flipboard.gui.section.item.VideoItemView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.ConfigManager
import flipboard.space.TopicSpacePage
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.FlipLogger
import app.sectioncover.SectionCoverView
import app.startup.CrashReporter
import app.startup.FlipboardUiUtils
import util.bindToActivity
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import invites.InviteRepository
import pager.FlipPagerAdapter
import json.JsonUtil
import app.community.FollowDiscoveryItem

/**
 * The constructor arguments are held for the adapter's lifetime and passed to every page it
 * builds; the count stays zero until setGroups supplies groups.
 */
class SectionViewAdapter(private val activity: FlipboardActivity, private val section: Section, private val fromSection: Section?, private val subsectionLinks: List<ValidSectionLink>?, private val savedStateHolder: TopicSpacePage.SavedState?, private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?, private val onClickListener: View.OnClickListener, private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener, private val onUpClickListener: View.OnClickListener, private val mastheadClickListener: View.OnClickListener, private val onHorizontalPageChange: () -> Unit, private val navFrom: String, private val hasMraidAds: Boolean, private val showTitleBar: Boolean, private val showNavigation: Boolean, private val usageTracker: PageEventListener?, private val showSubsectionBar: Boolean, private val sectionPageDestroyed: (Group) -> Unit) : FlipPagerAdapter() {

    /**
     * One group per pager position; setGroups replaces the whole list and nothing here mutates it,
     * so getItemPosition can look pages up in it with indexOf.
     */
    private var groups: List<Group> = emptyList()

    /**
     * IDs of items the user muted while this adapter is alive; pages built afterwards show a placeholder for them.
     */
    private var hiddenItemIds: MutableSet<String> = mutableSetOf()

    /**
     * The subscription is made once per adapter, and only ItemHiddenEvent messages change the set;
     * every other mute event is ignored.
     */
    init {
        val currentUser = FlipboardManager.instance.currentUser
        // whenever user explicitly mutes an item, add it to this set
        currentUser.muteEvents.stream
                .bindToActivity(activity)
                .subscribe { message ->
                    if (message is UserSession.ItemHiddenEvent) {
                        // An item whose id is null cannot be recorded, so it is never swapped for
                        // the hidden placeholder; pages built before the event are not rebuilt,
                        // because the set is only read when createPage runs.
                        message.item.id?.let { hiddenItemIds.add(it) }
                    }
                }
    }

    /**
     * Toolbars detached by destroyItem are added here, and bindHeaderToolbar receives the pool
     * when new pages bind their headers.
     */
    private val viewPool: ToolbarHolder = ToolbarHolder(6)

    /**
     * The container must be a FlipView, otherwise the cast throws; the returned object is the view
     * that was added, either the page itself or its wrapping frame.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = container as FlipView
        val group = groups[position]

        // Without hasMraidAds the header is never hidden. Otherwise it is hidden only when every item
        // on the page is an MRAID item or when one of the items is a full-bleed MRAID ad.
        val hideHeader = if (!hasMraidAds) {
            false
        } else if (group.items.any { item -> item.type != "mraid" }) {
            group.items.any { it.isMraidFullBleed }
        } else {
            true
        }
        // The flag is stored on the group before createPage runs, because createPage folds
        // group.hideHeader into each item's hasOpaqueHeader.
        group.hideHeader = hideHeader

        // firstPageInSection depends only on the group being a FAVORITE_COVER and not on the
        // position; the page is built for the adapter's own section.
        val p = createPage(activity, this.section, fromSection, group, group.pageType == Group.GroupType.FAVORITE_COVER, hiddenItemIds, onClickListener, onHorizontalPageChange, usageTracker, navFrom)
        // This local shadows the field: below, section means fromSection when given, else the
        // adapter's section; the subsections bar code reaches the adapter's own section through
        // this@SectionViewAdapter.
        val section = fromSection ?: section

        // Only the first page reflects section state, checked in the order header-only, magazine,
        // error, loading, so a magazine that is still loading shows the magazine cover rather than
        // the loading page.
        if (position == 0) {
            if (section.isHeaderOnlySection()) {
                p.showHeaderOnlyPage()
            } else if (section.isMagazine()) {
                p.setMagazineCoverPage(true)
            } else if (section.hasError()) {
                p.showErrorPage()
            } else if (section.isLoading()) {
                p.showLoadingPage()
            }
        }
        p.setFirstPageInFeed(position == 0)

        // add the subsections bar above the first page
        val hasSubsectionsBar = showSubsectionBar && position == 0
        // On the first page with the bar, the page is not given a header toolbar, so it takes none
        // from the pool; its frame stacks a vertical bar-plus-page layout under a
        // CarouselSectionView.
        val sectionPage = if (hasSubsectionsBar) {
            val subsectionsBar = TopicSpaceSubsectionsBar(activity)
            // Null or empty links only hide the bar; it is still added to the layout.
            val shouldShowSubsectionsBar = subsectionLinks?.isNotEmpty() ?: false
            subsectionsBar.setSubsectionBarVisible(shouldShowSubsectionsBar)
            FrameLayout(activity).apply {
                val subsectionBarAndPage = LinearLayout(activity).apply {
                    setPadding(0, resources.getDimensionPixelSize(DimenRes.subsection_bar_top_padding), 0, 0)
                    orientation = LinearLayout.VERTICAL
                    subsectionLinks?.let {
                        subsectionsBar.setShowUnderline(false)
                        // The selection callback is forwarded to onSubsectionSelected when it is
                        // set and does nothing otherwise.
                        subsectionsBar.setSubsections(it, this@SectionViewAdapter.section.remoteId, savedStateHolder) { selectedValidSectionLink ->
                            onSubsectionSelected?.invoke(selectedValidSectionLink)
                        }
                    }
                }
                subsectionBarAndPage.addView(subsectionsBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                // Height 0 with weight 1 makes the page take all the height left under the bar.
                subsectionBarAndPage.addView(p, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f))
                addView(subsectionBarAndPage)
                val carouselSectionView = CarouselSectionView(activity)
                // The carousel is bound to the adapter's own section, with the group template's
                // allowOverlayLogo setting.
                carouselSectionView.bindSection(this@SectionViewAdapter.section, group.template.allowOverlayLogo)
                addView(carouselSectionView)
            }
        } else {
            // Every unwrapped page gets a header toolbar, except the first page of a magazine
            // while its group is still LOADING; the check uses the resolved section, not
            // necessarily the adapter's own.
            if (!(section.isMagazine() && position == 0 && group.pageType == Group.GroupType.LOADING)) {
                p.bindHeaderToolbar(mastheadClickListener, onMenuItemClickListener,
                        onUpClickListener, showNavigation, showTitleBar, viewPool, subsectionLinks,
                        savedStateHolder, onSubsectionSelected)
            }
            p
        }
        // Items are bound after the header is set up; the item view holders were already added by
        // createPage.
        p.bindItems()
        // The second argument is false only for a page wrapped with the subsections bar.
        v.addPage(sectionPage, !hasSubsectionsBar)
        return sectionPage
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity is enough because instantiateItem returns the exact view it added to the
        // container.
        return view === obj
    }

    override fun getCount(): Int {
        return groups.size
    }

    /**
     * A bare page is used directly; for any other ViewGroup only its first child is checked, and
     * if that is not a SectionPage the result stays -2.
     */
    override fun getItemPosition(obj: Any): Int {
        val sp = when (obj) {
            is SectionPage -> obj
            is ViewGroup -> obj.getChildAt(0) as? SectionPage
            else -> null
        }
        // -2 means the page is no longer part of the adapter
        var index = -2
        if (sp != null) {
            // indexOf compares groups with equals, so a page whose group is still in the new list
            // keeps its view and reports its new index.
            val groupIndex = groups.indexOf(sp.group)
            if (groupIndex >= 0) {
                index = groupIndex
            }
        }
        return index
    }

    /**
     * Removes the page and returns its header toolbar to the pool so that it can be reused.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The object must be a ViewGroup or this cast throws; toolbar recycling below applies only
        // when the object is itself a SectionPage, which wrapped pages are not.
        container.removeView(obj as ViewGroup)
        if (obj is SectionPage) {
            val headerView = obj.headerView
            val toolbar = headerView?.toolbar
            if (headerView != null && toolbar != null) {
                headerView.removeView(toolbar)
                // A toolbar that still has a parent after removal is reported and dropped, so the
                // pool only ever holds detached toolbars that a new header can add.
                if (toolbar.parent == null) {
                    viewPool.add(toolbar)
                } else {
                    CrashReporter.reportThrowable(IllegalStateException("Toolbar still had a parent"), "Parent was a " + toolbar.parent?.javaClass)
                }
            }
            // Posting defers the destroyed-group callback until the container's queued work runs,
            // instead of calling it during the removal.
            container.post {
                sectionPageDestroyed(obj.group)
            }
        }
    }

    /**
     * Returns the list as last passed to setGroups, not a copy.
     */
    fun getGroups(): List<Group> {
        return groups
    }

    /**
     * Callers should pass a new list; notifyDataSetChanged then lets existing pages be matched
     * through getItemPosition.
     */
    fun setGroups(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    companion object {

        /**
         * Must run on the UI thread, which checkUiThread checks. Cases are tried in order:
         * NO_CONTENT, LOADING, ad group, then a regular page built item by item.
         */
        fun createPage(activity: FlipboardActivity, section: Section, fromSection: Section?, group: Group, firstPageInSection: Boolean, hiddenItemSet: Set<String>, onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit, usageTracker: PageEventListener?, navFrom: String): SectionPage {
            FlipboardUiUtils.checkUiThread("SectionViewAdapter.getPageForGroup")
            if (group.pageType == Group.GroupType.NO_CONTENT) {
                val invite: Invite? = InviteRepository.instance.getInvite(section.remoteId)
                // && binds tighter than ||, so the invite page is used when the section can show
                // invites and an invite exists, or whenever the invite equals invalidInvite;
                // otherwise an empty view with loading stopped.
                return if (section.canShowInvite() && invite != null || invite == invalidInvite) {
                    InviteSectionView(activity, invite, section, fromSection, navFrom)
                } else {
                    EmptySectionView(activity, section, fromSection, navFrom).apply { stopLoading() }
                }
            }
            if (group.pageType == Group.GroupType.LOADING) {
                // Unlike the NO_CONTENT case, this empty view is left in its loading state.
                return EmptySectionView(activity, section, fromSection, navFrom)
            }
            // A group carrying an ad becomes a single full-bleed AdSectionPage with one
            // AdItemView; the group's items are not looked at.
            group.ad?.let { flintAdGroup ->
                val ad = flintAdGroup.ad!!
                val adPage = AdSectionPage(activity, group, section, fromSection, navFrom, ad)
                val adItemView = View.inflate(activity, LayoutIds.item_ad, null) as AdItemView
                adItemView.setAdInfo(section, flintAdGroup)
                adItemView.setVideoInfo(adPage.ad)
                adPage.addItemViewHolder(adItemView)
                adPage.fullBleed = true
                return adPage
            }

            val page = SectionPage(activity, group, section, fromSection, usageTracker, navFrom)
            // A page mode is set only when all items share one type, tried as image, video,
            // section, audio. all() is true for an empty list, so an empty group counts as an
            // image page. The result is true only for all-image pages in tablet mode.
            val isTabletImagePage = if (group.items.all { item -> item.type == "image" }) {
                // Mode for when all items in group are images
                page.setImagePage(true)
                FlipboardManager.instance.isTabletMode
            } else {
                if (group.items.all { item -> item.type == "video" }) {
                    page.setVideoPage(true)
                } else if (group.items.all { item -> item.type == "section" }) {
                    page.setSectionTilePage(true)
                } else if (group.items.all { item -> item.type == "audio" }) {
                    page.setAudioPage(true)
                }
                false
            }
            // The returned inverted flag goes into every item's ItemViewFlags and picks the item
            // background in createItemView.
            val inverted = page.applyHeaderStyle(isTabletImagePage)
            // Orientation is read once per page; both the template's area list and each
            // fullBleedArea depend on it.
            val isPortrait = FlipboardManager.instance.appResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            // Only the first video with an H.264 URL on the page may autoplay
            var hasAutoplayedVideo = true

            // A franchise counts as an opaque header: it turns off fullBleedArea here and sets
            // hasOpaqueHeader in the item flags.
            val hasFranchise = group.franchiseMeta != null

            // This is the main loop for building out FeedItemViews
            for (k in 0 until group.items.size) {
                var item: FeedItem = group.items[k]
                var layout: String? = item.type
                if (layout == null) {
                    // Items without a type are reported and shown as status items
                    CrashReporter.reportThrowable(IllegalStateException("Unknown item in group"), JsonUtil.toJson(item))
                    if (FlipLogger.main.isEnabled) {
                        Log.i(FlipLogger.defaultTag, "Not sure what kind of item $item is!")
                    }
                    // Prefer the first item that refers to this one, if there is any
                    val referredByItems = item.referredByItems
                    // From here the substitute item is used for everything, including the muted
                    // checks, view creation and the page flags, with its layout forced to
                    // "status".
                    item = (referredByItems?.firstOrNull() ?: item)
                    layout = "status"
                }
                val area = group.template.getAreas(isPortrait)[k] as SectionPageTemplate.Area

                // Denote fullBleedArea only if we fill the screen AND don't need to worry about headers
                val fullBleedArea = ((isPortrait && area.fullBleedPortrait) || (!isPortrait && area.fullBleedLandscape)) && !hasFranchise
                val hasExcerpt = item.strippedExcerptText?.isNotEmpty() ?: false
                val hasTitle = item.title?.isNotEmpty() ?: false

                val inflater = LayoutInflater.from(activity)
                // Pagebox items need a pagebox on the group, else this throws. An unknown hint
                // type gives null, so no view is added; pagebox items never use the autoplay slot
                // or the layout switch below.
                val itemView: FeedItemView? = if (layout == "pagebox") {
                    val pagebox = group.pagebox
                            ?: throw IllegalStateException("Missing pagebox in pagebox group")
                    val pageboxHints = pagebox.getPageboxHints()
                    val phone = FlipboardManager.instance.isNotTablet
                    val PROMPTS_LIST = listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
                    when (pageboxHints.type) {
                        "pageboxList" -> {
                            // A list pagebox makes the page full bleed only on phones, a carousel
                            // always does, and a grid or prompt leaves the flag alone.
                            page.fullBleed = phone
                            (View.inflate(activity, LayoutIds.pagebox_list, null) as PageboxList)
                        }
                        "pageboxGrid" -> {
                            (View.inflate(activity, LayoutIds.pagebox_grid, null) as PageboxGrid)
                        }
                        in PROMPTS_LIST -> {
                            PageboxPromptView(activity)
                        }
                        "pageboxCarousel" -> {
                            page.fullBleed = true
                            (View.inflate(activity, LayoutIds.pagebox_paginated_carousel, null) as PageboxPaginatedCarousel).apply {
                                bind(fromSection, section, null)
                            }
                        }
                        else -> null
                    }
                } else {
                    // Finds the video that could autoplay: the item itself, a post's inline H.264
                    // video, or the inline video of the item a native ad refers to.
                    val view = when {
                        item.isVideo -> {
                            item
                        }
                        item.isPost() -> {
                            item.inlineH264VideoItem
                        }
                        item.isNativeAd -> {
                            item.refersTo?.inlineH264VideoItem
                        }
                        else -> {
                            null
                        }
                    }
                    // Example: a video with an H.264 URL followed by a post with an inline H.264
                    // video: the first gets autoplay and clears the flag, so the second does not.
                    val isAutoPlay = (null != view) && view.h264URL != null
                            && hasAutoplayedVideo
                    if (isAutoPlay) {
                        hasAutoplayedVideo = false
                    }
                    // positionInSection is firstItemDisplayNumber plus k, so a group numbered from
                    // 11 gives its third item 13; itemsOnPage is the template's item count, not
                    // the size of the group.
                    val itemFlags = ItemViewFlags(
                            area, inverted, hasFranchise || group.hideHeader, group.firstItemDisplayNumber + k,
                            group.template.numberOfItems, k)
                    // hidden is true when the item's ID was muted during this adapter's life,
                    // which makes createItemView return the hidden-item message.
                    val itemView = createItemView(inflater, page, section, group,
                            item, firstPageInSection, itemFlags, isAutoPlay, hiddenItemSet.contains(item.id), onClickListener, onHorizontalPageChange, false, usageTracker)
                    val shouldBeAbleToFullBleed = FlipboardManager.instance.isNotTablet
                    // The first matching case adjusts the page; cases assign rather than combine,
                    // so a later item on the same page can overwrite fullBleed set by an earlier
                    // one.
                    when {
                        // pages with caption items or storyboard sections are never full bleed
                        item.captionItem != null || item.isStoryboardSection() -> page.fullBleed = false

                        // A post with no title, no excerpt and an available image is handled like
                        // an image item.
                        layout == "image" || (layout == "post" && !hasExcerpt && !hasTitle && item.availableImage != null) -> {
                            if (!FlipboardManager.instance.isTabletMode && ImageItemViewPhone.matchesAspectRatio(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && fullBleedArea) {
                                page.fullBleed = true
                            }
                        }
                        layout == "post" || layout == "promotedAction" -> {
                            if (!section.meta.numbered) {
                                // A post with 12 or more images on a one-area template counts as a
                                // gallery and never makes the page full bleed.
                                val isGalleryPost = (item.getImageCount() >= 12 && group.template.areas.size == 1)
                                val hasCaption = item.captionItem != null
                                if (!isGalleryPost && fullBleedArea && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !hasCaption) {
                                    page.fullBleed = true
                                }
                            }
                        }
                        item.isAlbum() -> {
                            // Full margin needs the album to be the first and only item and to
                            // have sub-items.
                            if (item.items?.isNotEmpty() == true && k == 0) {
                                if (group.items.size == 1) {
                                    // A single album on the page gets full margins
                                    page.fullMargin = true
                                }
                            }
                        }
                        layout == "audio" -> {
                            if (!FlipboardManager.instance.isTabletMode && fullBleedArea) {
                                page.fullBleed = true
                            }
                        }
                        layout == "section" -> {
                            // Gives fullBleedArea on phones and false on tablets.
                            page.fullBleed = if (shouldBeAbleToFullBleed) fullBleedArea else shouldBeAbleToFullBleed
                        }
                        item.isSectionCover -> {
                            page.hideTitle()
                        }
                        item.isMraidFullBleed -> { // MRAID ad - check if this will be full-bleed
                            // Re-applies the header style as for a tablet image page; the returned
                            // inverted value is ignored here.
                            page.applyHeaderStyle(true)
                            page.fullBleed = fullBleedArea
                            page.hideTitle()
                        }
                        item.isVideoAd() -> {
                            if (group.template.numberOfItems == 1) {
                                item.backgroundColor?.let { page.setHeaderBackground(ColorUtils.parseColor(it)) }
                            }
                        }
                        item.isStoryBoard -> {
                            page.alwaysHideSeperator = true
                        }
                        item.isMraidAd -> {
                            // A single-slot template makes the page full bleed; on pages with more
                            // slots the view, when it is an MraidAdItemView, gets a light
                            // background instead.
                            if (itemFlags.itemsOnPage == 1) {
                                page.fullBleed = true
                                page.applyHeaderStyle(true)
                            } else {
                                (itemView as? MraidAdItemView)?.setLightBackground(true)
                            }
                        }
                    }
                    itemView
                }
                if (itemView != null) {
                    // Section-level muting replaces the built view with a message holder; this
                    // check is separate from the user-hidden IDs handled in createItemView. The
                    // click listener goes on whichever holder is added.
                    val itemViewHolder = if (section.isMuted(item)) {
                        MessageViewHolder(activity, page, LayoutIds.item_message)
                    } else {
                        itemView
                    }
                    itemViewHolder.view.setOnClickListener(onClickListener)
                    page.addItemViewHolder(itemViewHolder)
                }
            }
            return page
        }

        /**
         * The chain is first-match, so order decides the view: hidden beats everything, group
         * types come before item kinds, and a video on the party3 template becomes a VideoItemView
         * before the customizer or H.264 checks run. The result is never null.
         */
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, parentGroup: Group?, item: FeedItem, firstPageInSection: Boolean, itemViewFlags: ItemViewFlags, isAutoPlay: Boolean, hidden: Boolean, onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit = {}, setupNewsBriefingDropdown: Boolean, pageEventListener: PageEventListener?): FeedItemView {
            val isPortrait = FlipboardManager.instance.appResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            // hasOpaqueHeader already folds in the franchise and hideHeader checks made by
            // createPage.
            val fullBleedArea = ((isPortrait && itemViewFlags.area.fullBleedPortrait) || (!isPortrait && itemViewFlags.area.fullBleedLandscape)) && !itemViewFlags.hasOpaqueHeader

            // Wide areas use the wide variants of the audio and section link layouts
            val isImageFullBleed = StringUtils.screenWidth() * itemViewFlags.area.getWidth(isPortrait) / (StringUtils.screenHeight() * itemViewFlags.area.getHeight(isPortrait)) > 1.25

            var itemView: FeedItemView? = null
            if (hidden) {
                val messageView = MessageViewHolder(inflater.context, parent, LayoutIds.item_message)
                val text = messageView.view.findViewById<View>(ViewIds.message_text) as FLTextIntf
                text.setText(inflater.context.resources.getString(StringIds.hidden_item_message))
                itemView = messageView
            } else if (item.groupType == "recommendedTopics") {
                itemView = FollowDiscoveryItem(inflater.context, parent).apply {
                    setPageEventListener(pageEventListener)
                }
            } else if (item.groupType == "recommendedMagazines") {
                itemView = MagazineCarouselView(inflater.context).apply {
                    sectionViewUsageTracker = pageEventListener
                }
            } else if (item.isDiscoMod) {
                // GRID needs push enabled, a single-slot template and at least four sub-items;
                // otherwise the style is CAROUSEL, and the choice is stored on the item.
                val isSingleSlot = parentGroup?.template?.numberOfItems == 1
                val hasEnoughContentForGridMode = isSingleSlot && (item.items?.size ?: 0) >= 4
                item.discoModStyle = if (FlipboardManager.instance.isPushEnabled && hasEnoughContentForGridMode) SectionItemStyle.GRID else SectionItemStyle.CAROUSEL
                itemView = DiscoModItemView(inflater.context, parent, pageEventListener, parentGroup?.template, item.discoModStyle)
            } else if (item.isStoryBoard) {
                itemView = StoryBoardView(inflater.context).apply {
                    sectionViewUsageTracker = pageEventListener
                    setViewFlags(itemViewFlags)
                    setStoryBoardListeners(onClickListener, onHorizontalPageChange)
                }
            } else if (FlipboardManager.instance.isNotTablet && parentGroup?.items?.size == 1 && !setupNewsBriefingDropdown && item.isRoundUp && !firstPageInSection) {
                val similarItemsView = SimilarItemsView(inflater.context).apply {
                    sectionViewUsageTracker = pageEventListener
                    tag = item
                }
                val innerView = createItemView(inflater, similarItemsView, section, parentGroup, item, firstPageInSection, itemViewFlags, false, false, onClickListener,
                        onHorizontalPageChange, true, pageEventListener)
                itemView = similarItemsView
                similarItemsView.setChildView(innerView)
                innerView.bind(null, section, item)
            } else if (item.isStatus) {
                // The compose view is used when the config flag is on and the item is not from a
                // third-party service.
                val isStatusCompose = ConfigManager.config.enableVenetiaNotes && !item.isFromThirdPartyService()
                itemView = if (isStatusCompose) {
                    StatusItemComposeView(inflater.context)
                } else {
                    inflater.inflate(LayoutIds.item_status, parent, false) as StatusItemView
                }
            } else if (item.isVideo && parentGroup?.template == SectionPageTemplates.party3Template) {
                itemView = VideoItemView(inflater.context).apply {
                    view.tag = item
                }
            } else if (item.isVideo && item.service != "youtube" && item.getCustomizerVideoUrl() != null) {
                itemView = VideoCarouselItemView(inflater.context)
            } else if (item.isVideo && item.h264URL != null) {
                itemView = VideoCardItemView(inflater.context).apply {
                    sectionViewUsageTracker = pageEventListener
                    setAllowAutoPlay(isAutoPlay)
                    tag = item
                }
            } else if (item.isImage()) {
                itemView = if (FlipboardManager.instance.isTabletMode) {
                    (inflater.inflate(LayoutIds.item_image_tablet, parent, false) as ImageItemViewTablet).apply {
                        findViewById<View>(ViewIds.item_content).setTag(item)
                    }
                } else {
                    (inflater.inflate(LayoutIds.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                        setInverted(itemViewFlags.inverted)
                        setIsFullBleed(ImageItemViewPhone.matchesAspectRatio(item, itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && fullBleedArea)
                    }
                }
            } else if (item.isSponsoredStoryboard) {
                // Outside phones on the backup template this leaves null, which ends in the
                // placeholder below.
                itemView = if (FlipboardManager.instance.isNotTablet && parentGroup?.template == SectionPageTemplates.backupTemplate) {
                    StoryboardItemView(inflater.context).apply {
                        view.tag = item.refersTo ?: item
                    }
                } else {
                    null
                }
            } else if (item.isStoryboardSection()) {
                // On phones, on a first page or the home cover template, the first position gets a
                // hero view and later ones a cover view; everywhere else a plain storyboard view.
                itemView = if (FlipboardManager.instance.isNotTablet && (firstPageInSection || parentGroup?.template == SectionPageTemplates.homeFeedCoverTemplate)) {
                    if (itemViewFlags.positionInGroup == 0) {
                        HeroItemView(inflater.context).apply {
                            homeCarouselCover = parentGroup?.pageType == Group.GroupType.FAVORITE_COVER
                            view.tag = item
                        }
                    } else {
                        StoryboardCoverItemView(inflater.context).apply {
                            view.tag = item
                        }
                    }
                } else {
                    StoryboardItemView(inflater.context).apply {
                        view.tag = item
                    }
                }
            } else if (item.isPost() || item.isVideo || item.isPromotedAction()) {
                // Videos reach this branch only when none of the video cases above matched.
                when {
                    FlipboardManager.instance.isNotTablet && parentGroup?.template == SectionPageTemplates.homeFeedCoverTemplate -> {
                        itemView = FeedItemCardView(inflater.context).apply {
                            allowAutoPlay = isAutoPlay
                            homeCarouselCover = parentGroup?.pageType == Group.GroupType.FAVORITE_COVER
                            view.tag = item
                        }
                    }
                    FlipboardManager.instance.isNotTablet && parentGroup != null && firstPageInSection -> {
                        itemView = FeedItemCardView(inflater.context).apply {
                            allowAutoPlay = isAutoPlay
                            homeCarouselCover = parentGroup.pageType == Group.GroupType.FAVORITE_COVER
                            view.tag = item
                        }
                    }
                    section.meta.numbered -> {
                        itemView = (inflater.inflate(LayoutIds.item_post_enumerated, parent, false) as PostItemEnumeratedView).apply {
                            number = itemViewFlags.positionInSection
                            view.tag = item
                        }
                    }
                    else -> {
                        // While the section is loading, the item numbered 1 in the section is kept
                        // from going full bleed.
                        val isNotWholeSection = section.isLoading() && itemViewFlags.positionInSection == 1
                        val postFullBleed = fullBleedArea && item.canShowFullBleedImage(itemViewFlags.area.getWidth(isPortrait), itemViewFlags.area.getHeight(isPortrait)) && !isNotWholeSection
                        itemView = if (FlipboardManager.instance.isNotTablet) {
                            PostItemPhone(inflater.context).apply {
                                setAllowAutoPlay(isAutoPlay)
                                val isGalleryPost = item.getImageCount() >= 12 && itemViewFlags.itemsOnPage == 1
                                // Example: an area at y 0 with full width on a page of one item,
                                // or three or more, allows full bleed; a two-item page never does.
                                canFullBleed = itemViewFlags.area.getY(isPortrait) == 0f &&
                                        itemViewFlags.area.getWidth(isPortrait) == 1f && !isNotWholeSection &&
                                        (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)
                                if (!isGalleryPost && postFullBleed) {
                                    mustFullBleed = true
                                }
                                setIsGalleryPost(isGalleryPost)
                                setCanShowTopicTag(itemViewFlags.itemsOnPage <= 1)
                            }
                        } else {
                            ArticleLayoutView(inflater.context).apply {
                                mustFullBleed = postFullBleed
                                oneUp = itemViewFlags.itemsOnPage == 1
                            }
                        }
                        itemView.view.tag = item
                    }
                }
            } else if (item.isAlbum()) {
                // An album with null or empty items leaves itemView null, which ends in the
                // placeholder.
                if (!item.items.isNullOrEmpty()) {
                    itemView = (inflater.inflate(LayoutIds.item_album, parent, false) as AlbumItemView).apply {
                        findViewById<View>(ViewIds.item_content).tag = item
                    }
                }
            } else if (item.isAudio()) {
                val audioView = if (isImageFullBleed) {
                    inflater.inflate(LayoutIds.item_audio_wide, parent, false) as AudioView
                } else {
                    inflater.inflate(LayoutIds.item_audio, parent, false) as AudioView
                }
                itemView = audioView
                audioView.setPadded(true, fullBleedArea)
                audioView.tag = item
            } else if (item.isType("list")) {
                itemView = inflater.inflate(LayoutIds.item_list, parent, false) as ListItemView
            } else if (item.isSection()) {
                itemView = if (isImageFullBleed) {
                    inflater.inflate(LayoutIds.item_section_link_wide, parent, false) as SectionLinkItemView
                } else {
                    inflater.inflate(LayoutIds.item_section_link, parent, false) as SectionLinkItemView
                }
                itemView.setIsFullBleed(fullBleedArea)
                itemView.view.tag = item
            } else if (item.isSectionCover) {
                itemView = SectionCoverItem(SectionCoverView(inflater.context).apply { view.tag = item })
            } else if (item.isActivityItem()) {
                val activityItemView = inflater.inflate(LayoutIds.item_activity, parent, false) as ActivityItemView
                // The shared flags object is mutated, so the inner view, and anyone else holding
                // these flags, sees an opaque header; the item must refer to another item.
                itemViewFlags.hasOpaqueHeader = true
                val innerView = createItemView(inflater, activityItemView, section, parentGroup, item.refersTo!!,
                        firstPageInSection, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, pageEventListener)
                itemView = activityItemView
                activityItemView.setChildView(innerView)
                activityItemView.view.tag = item.refersTo
                innerView.view.tag = item.refersTo
            } else if (item.isNativeAd && item.flintAd?.sub_type != "magazine") {
                // Native ads whose flint sub_type is "magazine" skip this case and fall through to
                // the later checks.
                itemView = NativeAdItemView(inflater.context, item.dfpUnifiedNativeAd != null)
            } else if (item.isMraidAd) {
                // MRAID views are taken from the item's ad holder rather than inflated, and must
                // be present there.
                val mraidView = item.adHolder?.view as MraidAdItemView?
                itemView = mraidView
                // Detach the ad view from any previous parent
                val viewParent = mraidView!!.view.parent
                // Removing the view from its previous parent lets it be added to this page.
                if (viewParent is ViewGroup) {
                    viewParent.removeView(mraidView.view)
                }
            } else if (item.isMraidAdx) {
                val adxView = item.adHolder?.view as MraidAdxItemView?
                itemView = adxView
                // The ad-exchange view is marked as flipping before it is detached and reused.
                adxView!!.isFlipping = true
                // Detach the ad view from any previous parent
                val viewParent = adxView.view.parent
                if (viewParent is ViewGroup) {
                    viewParent.removeView(adxView.view)
                }
            } else if (item.isRateMe) {
                itemView = inflater.inflate(LayoutIds.item_rate_me, parent, false) as RateMeItemView
            } else if (item.isVideoAd()) {
                val videoAdItemView = inflater.inflate(LayoutIds.item_video_ad, parent, false) as VideoAdItemView
                itemView = videoAdItemView
                // The blend is used only when the template has more than one slot.
                if (itemViewFlags.itemsOnPage > 1) {
                    videoAdItemView.setBlend(true)
                }
            }

            // Only views built by the chain get a background chosen by the inverted flag; the
            // placeholder keeps its own.
            if (itemView != null) {
                if (itemViewFlags.inverted) {
                    itemView.view.setBackgroundResource(DrawableIds.item_background_inverted)
                } else {
                    itemView.view.setBackgroundResource(DrawableIds.item_background)
                }
            } else {
                // No view for this item type: show the placeholder
                itemView = MessageViewHolder(inflater.context, parent, LayoutIds.item_message)
            }
            return itemView
        }
    }

    /**
     * hasOpaqueHeader is the only mutable field, because the activity-item case sets it before
     * building its inner view.
     */
    data class ItemViewFlags(
            val area: SectionPageTemplate.Area,
            val inverted: Boolean,
            var hasOpaqueHeader: Boolean,
            val positionInSection: Int,
            val itemsOnPage: Int,
            val positionInGroup: Int)
}
