/*
 * Builds a bottom-sheet guide for one section: a header with title, avatar, description, follow
 * and options buttons, above a list of rows, inside a ViewFlipper that can push further pages. The
 * init block picks one branch by section kind: board without root, board, magazine, topic,
 * profile, or any other section. Most branches start asynchronous requests whose results are
 * turned into SectionItemBase rows and then assigned to the shared adapter through mainThread. For
 * boards without a root, adding or removing a source goes through performSourcesRequest, whose
 * BoardsResponse is fed back into populateSubsections to rebuild the whole list. Callers construct
 * the object first and then call showDialog to attach the flipper and display it.
 */
package flipboard.gui.section

import flipboard.gui.section.SectionLauncher
import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dk.StringFormatter
import dk.StringUtils
import extensions.backoff
import util.ioThread
import util.RxUtils.mainThread
import flipboard.activities.FlipboardActivity
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.gui.OverflowMenu
import app.startup.MagazineActions
import flipboard.gui.board.SectionNavHelper
import flipboard.gui.board.submitMagazineEditEvent
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.startup.IntentNavigator
import app.startup.prefixWithColoredHash
import app.melsarix.SectionMenu
import resources.R
import app.messaging.NoOpConsumer
import sheet.ContentSheetBuilder
import app.evsafen.SourceBoard
import usage.UsageTracker

/**
 * The list shows the section given by sectionOverride when it is set, otherwise section.
 * sectionLinks and onLinkSelected are read only by the topic branch, and only when sectionOverride
 * is also set. navFrom reaches only performSourcesRequest, while the other launches pass the
 * literal "fast_section_switcher".
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    sectionOverride: Section? = null,
    sectionLinks: List<ValidSectionLink>? = null,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher"
) {

    /**
     * The flipper is the dialog's whole content. Page 0 is the inflated guide layout, and any
     * later pages are pushed by showView and popped by resetFlipper.
     */
    private val viewFlipper = ViewFlipper(activity)
    /**
     * With a non-null root, inflate attaches the layout to the flipper and returns the root, so
     * contentView is the flipper itself. The findViewById calls below still reach the inflated
     * children because they search descendants.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
    private val header: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    private val dialog: CancelableBottomSheetDialog = CancelableBottomSheetDialog(activity)
    /**
     * Every branch replaces adapter.items wholesale and then calls notifyDataSetChanged, rather
     * than patching single rows.
     */
    private val adapter: SectionListAdapter = SectionListAdapter()
    /**
     * Everything below, including the dialog's usage event, is keyed to this resolved section and
     * never to the raw section argument.
     */
    private val mainSection: Section = sectionOverride ?: section

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // Topics get a coloured hash prefix on their title. A null title stays null through the
        // safe call.
        header.setTitle(
            if (mainSection.isTopic) {
                mainSection.title?.prefixWithColoredHash()
            } else {
                mainSection.title
            }
        )

        // True only for a magazine that the current user's magazine list holds under this target
        // and whose author userid equals the user's uid. A missing magazine or author falls
        // through to false.
        val isOwnedByUser = mainSection.isMagazine &&
                FlipboardManager.instance.currentUser.findMagazineByTarget(mainSection.meta.magazineTarget)?.let {
                    FlipboardManager.instance.currentUser.uid == it.author?.userid
                } ?: false

        header.bindFollowButton(mainSection) { dialog.dismiss() }
        // The options button is hidden for any dynamic feed. Otherwise it shows if the section can
        // be personalized, is owned by the user, or is not a favorite. For example, a favorited
        // section that cannot be personalized and is not owned stays hidden.
        header.setOptionsButtonVisibility(
            !mainSection.meta.dynamicFeed &&
                    (mainSection.shouldPersonalize() || isOwnedByUser || !FavoritesManager.containsSection(mainSection))
        )
        // Kotlin's && binds tighter than ||, so the first test reads (logged in and followed
        // topic) or board. A board therefore gets the navigation prompt even when the user is
        // logged out. The magazine edit option is added only when that test fails, and the section
        // menu entries are added in every case before the menu is shown.
        header.onOptionsClick = { button ->
            val overflowMenu = OverflowMenu(activity, button)
            if (!FlipboardManager.instance.currentUser.isLoggedOut && mainSection.isTopic && mainSection.isFollowed || mainSection.isBoard) {
                with(SectionNavHelper) { overflowMenu.showNavigationPrompt(
                    activity,
                    mainSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) { dialog.dismiss() } }
            } else if (mainSection.isMagazine) {
                with(SectionNavHelper) { overflowMenu.showEditMagazineOption(
                    activity,
                    mainSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "fast_section_switcher"
                ) { dialog.dismiss() } }
            }

            SectionMenu.showSectionMenu(
                overflowMenu,
                activity,
                mainSection,
                UsageEvent.MethodEventData.overflow_menu,
                "fast_section_switcher",
                true,
                false
            ) { dialog.dismiss() }
            overflowMenu.show()
        }

        // fbUser may be null, so its image and name are passed on as nullable values. The author
        // string is then formatted with a null name.
        val userSession = FlipboardManager.instance.currentUser
        val fbUser: Account? = userSession.findAccount("flipboard")
        // A board without a root shows the current user's own account avatar, followed by a single
        // board fetch that fills both the description and the source list.
        if (mainSection.isBoardWithoutRoot) {
            header.setAvatarUrl(
                SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                fbUser?.profileImageUrl,
                StringFormatter.format(activity.getString(R.string.section_author_format), fbUser?.name)
            )
            // The board request is retried through backoff and delivered on the main thread. An
            // empty results list leaves the description null, and populateSubsections then
            // receives a response with no TocSection and shows no rows.
            mainThread(backoff(FlipboardManager.instance.flapClient.api.getBoardsByIds(mainSection.boardId)))
                .doOnNext { boardsResponse ->
                    val topic = boardsResponse.results.firstOrNull()
                    header.setDescription(topic?.description)
                    populateSubsections(boardsResponse)
                }
                .subscribe(NoOpConsumer())
        } else {
            // A rooted board gets a text description built from its first subsections, and its
            // list comes from the content guide endpoint instead.
            if (mainSection.isBoard) {
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                mainThread(backoff(FlipboardManager.instance.flapClient.api.getBoardsByIds(mainSection.boardId)))
                    .doOnNext { boardsResponse ->
                        val topics = boardsResponse.results.firstOrNull()?.subsections.orEmpty().take(3)
                        // Only counts of two or three name the topics. For zero or one, for
                        // example a board with a single subsection, the generic format with the
                        // section title is used.
                        val boardNames = when (topics.size) {
                            2 -> StringFormatter.format(
                                activity.resources.getString(R.string.board_description_two_topics),
                                topics[0].title,
                                topics[1].title
                            )

                            3 -> StringFormatter.format(
                                activity.resources.getString(R.string.board_description_three_topics),
                                topics[0].title,
                                topics[1].title,
                                topics[2].title
                            )

                            else -> StringFormatter.format(
                                activity.resources.getString(R.string.board_description_format),
                                mainSection.title
                            )
                        }
                        // The formatted text goes through StringUtils.normalize and is then
                        // converted to a String before it reaches the header.
                        header.setDescription(StringUtils.normalize(boardNames).toString())
                    }
                    .subscribe(NoOpConsumer())

                // The guide is fetched with backoff and mapped after ioThread. Only the finished
                // row list is handed to the main thread.
                mainThread(
                    backoff(FlipboardManager.instance.flapClient.api.getSectionContentGuide(mainSection.remoteId))
                        .ioThread()
                        .map { response: ContentGuideResponse ->
                            val items = ArrayList<SectionItemBase>()
                            // Each group adds its HeaderRow unconditionally, so a group whose
                            // sections list is empty still shows a header with nothing under it.
                            response.groups.forEach { group ->
                                items.add(HeaderRow(group.title))

                                // Rows whose feedType is "profile" get the profile placeholder and
                                // selected = true. Every other feed type gets the section
                                // placeholder and false.
                                val groupItems = group.sections.map { sectionInfo ->
                                    val isProfile = sectionInfo.feedType == "profile"
                                    // openItem does nothing when the entry has no remoteid.
                                    // Otherwise it launches the section from its id, feed type,
                                    // title, service and small image URL.
                                    SectionItem(
                                        title = sectionInfo.title,
                                        subtitle = sectionInfo.description,
                                        description = sectionInfo.service,
                                        image = sectionInfo.image,
                                        openItem = {
                                            sectionInfo.remoteid?.let { remoteId ->
                                                SectionLauncher.Factory.fromSectionIdWithMap(
                                                    remoteId,
                                                    sectionInfo.feedType,
                                                    sectionInfo.title,
                                                    sectionInfo.service,
                                                    sectionInfo.image?.smallURL
                                                ).start(activity, "fast_section_switcher")
                                            }
                                        },
                                        position = if (isProfile) R.drawable.ic_profile_placeholder else R.drawable.ic_section_placeholder,
                                        selected = isProfile
                                    )
                                }
                                // Rows keep the server's order: each group's header comes first,
                                // followed by its sections.
                                items.addAll(groupItems)
                            }
                            items
                        }
                )
                    .doOnNext { items ->
                        adapter.items = items
                        // The whole list has been swapped, so the adapter is told that every item
                        // changed.
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(NoOpConsumer())
            } else if (mainSection.isMagazine) {
                // An owner sees their own account avatar and name. Other viewers see the
                // magazine's profile link image with the section's authorName.
                if (mainSection.isOwnedBy(userSession)) {
                    header.setAvatarUrl(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        fbUser?.profileImageUrl,
                        StringFormatter.format(activity.getString(R.string.section_author_format), fbUser?.name)
                    )
                } else {
                    header.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        mainSection.meta.profileSectionLink?.image,
                        StringFormatter.format(activity.getString(R.string.section_author_format), mainSection.authorName)
                    )
                }

                // This description is the fallback text whenever no follower count can be found.
                val description = mainSection.tocSectionForEdit.description
                val socialActivityId = mainSection.coverItem?.socialActivityId
                // Without a cover item carrying a social activity id, no follower lookup is made
                // and the plain description is shown right away.
                if (socialActivityId != null) {
                    // The follower count is read from the cover item's profile metrics entry whose
                    // type is "follower". A missing entry or value leaves followerText null.
                    FlipboardManager.instance.fetchItemsById(listOf(socialActivityId)) { result ->
                        val followerText = result.profileMetrics?.find { it.type == "follower" }?.value?.let {
                            AvatarDrawables.followerCountText(activity, it)
                        }

                        // Three cases apply. With no follower text, the description is shown,
                        // possibly null. With a blank description, only the follower text is
                        // shown. Otherwise the result reads follower text, then the separator,
                        // then the description.
                        val finalText = if (followerText == null) {
                            description
                        } else if (description.isNullOrBlank()) {
                            followerText
                        } else {
                            "$followerText${activity.getString(R.string.description_separator)}$description"
                        }

                        // post queues the update on the header's UI thread, so it is applied there
                        // whichever thread the fetch callback runs on.
                        header.post { header.setDescription(finalText) }
                    }
                } else {
                    header.setDescription(description)
                }

                // The contributor rows and the sidebar groups are chained, so the adapter is
                // updated once with both parts, contributors first.
                mainThread(
                    backoff(FlipboardManager.instance.flapClient.api.getMagazineContributors(mainSection.remoteId))
                        .ioThread()
                        .map { response: ContributorsResponse ->
                            val items = ArrayList<SectionItemBase>()

                            // Ownership is checked again inside the mapping against the current
                            // user at the time the response arrives.
                            val isOwner = mainSection.isOwnedBy(FlipboardManager.instance.currentUser)

                            // The contributors header appears only if at least one contributor is
                            // returned. For the owner it also carries an action that opens the
                            // section fragment for this magazine.
                            if (response.contributors.isNotEmpty()) {
                                if (isOwner) {
                                    items.add(
                                        HeaderRow(
                                            title = activity.getString(R.string.contributors_section_title),
                                            subtitle = activity.getString(R.string.contributors_section_button),
                                            doAction = {
                                                IntentNavigator.openSectionFragment(
                                                    activity,
                                                    mainSection.remoteId,
                                                    "fast_section_switcher"
                                                )
                                            }
                                        )
                                    )
                                } else {
                                    items.add(HeaderRow(title = activity.getString(R.string.contributors_section_title)))
                                }
                            }

                            val magazineTarget = mainSection.meta.magazineTarget
                            // The add row appears for the owner, or for a user listed as a
                            // contributor on this magazine target when the magazine lets
                            // contributors invite others. It is added even when the contributor
                            // list is empty, in which case it shows without a header.
                            val canAddContributors = isOwner ||
                                    (magazineTarget != null &&
                                            FlipboardManager.instance.currentUser.isContributorMagazineTarget(magazineTarget) &&
                                            mainSection.meta.magazineContributorsCanInviteOthers)
                            if (canAddContributors) {
                                items.add(
                                    ActionRow(
                                        actionName = activity.getString(R.string.add_contributors_title),
                                        description = activity.getString(R.string.add_contributors_subtitle),
                                        iconRes = R.drawable.ic_add_row,
                                        doAction = {
                                            MagazineActions.addSectionToMagazine(
                                                activity,
                                                mainSection,
                                                null,
                                                "fast_section_switcher"
                                            )
                                        }
                                    )
                                )
                            }

                            // Each contributor's subtitle falls back to the username when there is
                            // no description. The avatar uses authorImageUrl.
                            val contributorItems = response.contributors.map { contributor ->

                                SectionItem(
                                    title = contributor.authorDisplayName,
                                    subtitle = contributor.authorDescription
                                        ?: contributor.authorUsername,
                                    image = Image(
                                        smallURL = authorImageUrl(
                                            contributor.authorImage,
                                            contributor.service
                                        )
                                    ),
                                    position = R.drawable.ic_profile_placeholder,
                                    selected = true,
                                    openItem = {
                                        val link = if (contributor.type == "owner") {
                                            // The owner's row opens the magazine's profile section
                                            // link. Any other contributor's row opens their first
                                            // section link, and with neither link the tap does
                                            // nothing.
                                            mainSection.meta.profileSectionLink
                                        } else {
                                            contributor.sectionLinks.firstOrNull()
                                        }
                                        link?.let {
                                            SectionLauncher.Factory.fromFeedLink(it)
                                                .start(activity, "fast_section_switcher")
                                        }
                                    }
                                )
                            }
                            items.addAll(contributorItems)
                            items
                        }
                        .flatMap { items ->
                            mainSection.sidebarGroupsObservable
                                .ioThread()
                                .map { groups ->
                                    addSidebarGroups(items, groups)
                                    // addSidebarGroups mutates items in place, so the same list
                                    // object is passed on downstream.
                                    items
                                }
                        }
                )
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(NoOpConsumer())
            } else if (mainSection.isTopic) {
                // Topics hide the avatar. The header description is only the follower count, or an
                // empty string when the metric has no value.
                header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)
                mainThread(
                    mainSection.observeMetrics("follower")
                        .map { metric ->
                            val followerText =
                                metric.value?.let { AvatarDrawables.followerCountText(activity, it) } ?: ""
                            followerText
                        }
                )
                    .doOnNext { header.setDescription(it) }
                    .subscribe(NoOpConsumer())

                // The list is filled synchronously, and only when both an override section and
                // links were passed. Otherwise a topic shows no rows.
                if (sectionOverride != null && sectionLinks != null) {
                    val items = ArrayList<SectionItemBase>()
                    // Each link row passes its link to onLinkSelected and then closes the dialog.
                    // It never launches a section itself.
                    sectionLinks.forEach { link ->
                        items.add(
                            SectionItem(
                                title = link.title,
                                subtitle = null,
                                description = link.service,
                                validImage = ValidImage.create(url = link.imageUrl),
                                position = R.drawable.ic_section_placeholder,
                                selected = false,
                                openItem = {
                                    onLinkSelected?.invoke(link)
                                    dialog.dismiss()
                                }
                            )
                        )
                    }
                    adapter.items = items
                    adapter.notifyDataSetChanged()
                }
            } else if (mainSection.isProfile) {
                // Profiles show a large avatar on top, taken from their profile section link.
                val profileSectionLink = mainSection.meta.profileSectionLink
                header.setAvatar(
                    SectionContentGuideHeaderView.AvatarDisplayType.LARGE_TOP,
                    profileSectionLink?.image
                )

                mainThread(
                    mainSection.observeMetrics("follower")
                        .map { metric ->
                            val followerText = metric.value?.let { AvatarDrawables.followerCountText(activity, it) }
                            val sectionDescription = profileSectionLink?.description.orEmpty()
                            // A missing count shows only the link description, which may be empty.
                            // A blank description shows only the count. Otherwise the count and
                            // the description are joined by the separator.
                            if (followerText == null) {
                                sectionDescription
                            } else (if (!sectionDescription.isBlank()) {
                                "$followerText${activity.getString(R.string.description_separator)}$sectionDescription"
                            } else {
                                followerText
                            })
                        }
                )
                    .doOnNext { header.setDescription(it) }
                    .subscribe(NoOpConsumer())
                // A profile's list is built only from its sidebar groups.
                mainThread(
                    mainSection.sidebarGroupsObservable
                        .ioThread()
                        .map { groups ->
                            val items = ArrayList<SectionItemBase>()
                            addSidebarGroups(items, groups)
                            items
                        }
                )
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(NoOpConsumer())
            } else {
                // Any other section shows a small author avatar when it has a profile section
                // link, and no avatar otherwise.
                mainSection.meta.profileSectionLink?.let {
                    header.setAvatar(
                        SectionContentGuideHeaderView.AvatarDisplayType.SMALL_INLINE,
                        it.image,
                        StringFormatter.format(activity.getString(R.string.section_author_format), it.title)
                    )
                } ?: header.setAvatar(SectionContentGuideHeaderView.AvatarDisplayType.HIDDEN)

                // The description is set synchronously from the section's own data, and only the
                // list waits on the sidebar groups.
                header.setDescription(mainSection.tocSectionForEdit.description)
                mainThread(
                    mainSection.sidebarGroupsObservable
                        .ioThread()
                        .map { groups ->
                            val items = ArrayList<SectionItemBase>()
                            addSidebarGroups(items, groups)
                            items
                        }
                )
                    .doOnNext { items ->
                        adapter.items = items
                        adapter.notifyDataSetChanged()
                    }
                    .subscribe(NoOpConsumer())
            }
        }
    }

    /**
     * Rebuilds the entire list from a board response. It runs on the first load and again after
     * every add or remove, so the list always reflects the server's latest answer. A response with
     * no results clears the list.
     */
    private fun populateSubsections(result: BoardsResponse) {
        val tocSection: TocSection? = result.results.firstOrNull()
        val items = ArrayList<SectionItemBase>()

        if (tocSection != null) {
            val subsections = tocSection.subsections
            // The add sources row pushes a SourceBoard page with the sheet expanded. Picking a
            // board from it returns the flipper to the list page and adds that board's first
            // remoteId using the current board version.
            items.add(
                ActionRow(
                    actionName = activity.getString(R.string.add_sources_row_title),
                    description = activity.getString(R.string.add_sources_row_subtitle),
                    iconRes = R.drawable.ic_add_row,
                    doAction = {
                        val builder = SourceBoard(
                            activity,
                            { boards ->
                                resetFlipper()
                                performSourcesRequest(
                                    activity,
                                    true,
                                    boards.first().remoteId,
                                    mainSection,
                                    tocSection.version,
                                    navFrom
                                ) { response ->
                                    populateSubsections(response)
                                }
                            },
                            { subsections.any { it.remoteid == remoteId } },
                            {
                                // This callback pushes another page built by ContentSheetBuilder.
                                // Choosing a section there pops back to the list and adds the
                                // chosen section as a source.
                                showView(
                                    ContentSheetBuilder(activity, null, true) { section ->
                                        resetFlipper()
                                        performSourcesRequest(
                                            activity,
                                            true,
                                            section.remoteId,
                                            mainSection,
                                            tocSection.version,
                                            navFrom
                                        ) { response ->
                                            populateSubsections(response)
                                        }
                                    }.build()
                                )
                            })
                        showView(builder.view, true)
                    }
                )
            )

            // The sources header and its rows appear only when the board has subsections. The add
            // row is present in every case where a board was returned.
            if (subsections.isNotEmpty()) {
                items.add(HeaderRow(title = activity.getString(R.string.board_sources_title)))
                val subsectionItems = subsections.map { sectionInfo ->
                    val isProfile = sectionInfo.feedType == "profile"
                    // A Section object is fetched or created for each source only so that its
                    // author name, images and launch target can be read.
                    val sect: Section = FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(
                        sectionInfo.remoteid,
                        sectionInfo.feedType,
                        sectionInfo.title,
                        sectionInfo.service,
                        null,
                        false
                    )

                    // The image falls back from topicImage2 to the editable TOC image to the
                    // primary item's available image. onAction removes this source by calling
                    // performSourcesRequest with add = false, with no flipper reset because the
                    // list page is already showing.
                    SectionItem(
                        title = sectionInfo.title,
                        subtitle = sect.authorName,
                        image = sect.topicImage2
                            ?: sect.tocSectionForEdit.image
                            ?: sect.primaryItem?.availableImage,
                        openItem = {
                            SectionLauncher.Factory.fromSection(sect).start(activity, "fast_section_switcher")
                        },
                        position = if (isProfile) R.drawable.ic_profile_placeholder else R.drawable.ic_section_placeholder,
                        selected = isProfile,
                        badgeCount = R.drawable.ic_remove_source,
                        notifyCount = R.color.remove_source_background,
                        onAction = {
                            performSourcesRequest(
                                activity,
                                false,
                                sectionInfo.remoteid,
                                mainSection,
                                tocSection.version,
                                navFrom
                            ) { response ->
                                populateSubsections(response)
                            }
                        }
                    )
                }
                items.addAll(subsectionItems)
            }
        }

        // The list is replaced here even when the response held no board, which leaves it empty.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    // Returns to the first page of the flipper and drops every page pushed after it.
    private fun resetFlipper() {
        // The backward animations are set before displayedChild changes, so returning to the list
        // page animates in reverse.
        viewFlipper.setInAnimation(activity, R.anim.flipper_back_in)
        viewFlipper.setOutAnimation(activity, R.anim.flipper_back_out)
        viewFlipper.displayedChild = 0
        // Removing from the end keeps child 0, the inflated guide layout, and discards every
        // pushed page.
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    // Pushes a new page onto the flipper, optionally expanding the bottom sheet.
    private fun showView(view: View, isExpanded: Boolean = false) {
        // New pages are appended to the end. Moving displayedChild forward by one reaches the new
        // page when the current page is the last one, which holds as long as pages are only pushed
        // on top and popped by resetFlipper.
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, R.anim.flipper_forward_in)
        viewFlipper.setOutAnimation(activity, R.anim.flipper_forward_out)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (isExpanded) {
            // Expanding the sheet gives pushed pages such as the SourceBoard picker the full
            // height.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Appends rows to the caller's list in place and does not clear it. Callers either pass a
     * fresh list or one already holding contributor rows.
     */
    private fun addSidebarGroups(items: MutableList<SectionItemBase>, groups: List<SidebarGroup>) {
        groups.forEach { group ->
            val filteredGroups = group.items.filter { it?.remoteid != null }

            if (filteredGroups.isNotEmpty()) {
                // Only a magazine not owned by the current user, for a group whose usageType is
                // "magazines", gets the formatted group title. Any other case, for example the
                // owner's own magazine, uses the raw group title.
                val title = if (mainSection.isMagazine &&
                    !mainSection.isOwnedBy(FlipboardManager.instance.currentUser) &&
                    group.usageType == "magazines"
                ) {
                    StringFormatter.format(activity.getString(R.string.magazine_group_title_format), group.title)
                } else {
                    group.title
                }
                items.add(HeaderRow(title))

                // Sidebar rows always use the section placeholder with selected = false, whatever
                // their feed type. Taps launch the item from its remoteid, feed type, title,
                // service and small image URL.
                val groupItems = filteredGroups.map { item ->
                    SectionItem(
                        title = item.title,
                        subtitle = item.description,
                        image = item.image,
                        position = R.drawable.ic_section_placeholder,
                        selected = false,
                        openItem = {
                            item.remoteid?.let { remoteId ->
                                SectionLauncher.Factory.fromSectionIdWithMap(
                                    remoteId,
                                    item.feedType,
                                    item.title,
                                    item.service,
                                    item.image?.smallURL
                                ).start(activity, "fast_section_switcher")
                            }
                        }
                    )
                }
                items.addAll(groupItems)
            }
        }
    }

    /**
     * Shows the sheet with the flipper as its content and then records a usage event for the
     * resolved section. The list may still be loading when the sheet first appears.
     */
    fun showDialog() {
        dialog.setContentView(viewFlipper)
        dialog.setDraggable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        UsageTracker.create(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.tap_fast_section_switcher,
            mainSection
        ).submit()
    }

    companion object {
        /**
         * Adds or removes one source on the board that belongs to target, then passes the server's
         * updated BoardsResponse to function. A non-cancelable progress dialog blocks the screen
         * until the request ends.
         */
        private fun performSourcesRequest(
            activity: FlipboardActivity,
            add: Boolean,
            boardRemoteId: String,
            target: Section,
            boardVersion: Int,
            navFrom: String,
            function: (BoardsResponse) -> Unit
        ) {
            activity.createProgressDialogBuilder()
                .setMessage(R.string.updating_board_sources)
                .setCancelable(false)
                .show()

            // Adding sends the single id with the board version. Removing sends the id inside a
            // one-element list to updateBoard, again with the board version.
            val apiCall = if (add) {
                FlipboardManager.instance.flapClient.api.updateBoardAddSection(
                    target.boardId,
                    boardRemoteId,
                    boardVersion
                )
            } else {
                FlipboardManager.instance.flapClient.api.updateBoard(
                    target.boardId,
                    listOf(boardRemoteId),
                    null,
                    boardVersion
                )
            }

            // On success, the callback runs first so the list is rebuilt before the usage event is
            // sent with 1 and the success toast appears. On error, the event is sent with 0 and an
            // error toast is shown.
            mainThread(backoff(apiCall))
                .doOnNext { result ->
                    function(result)
                    submitMagazineEditEvent(
                        target,
                        UsageEvent.EventDataType.edit_sources,
                        UsageEvent.MethodEventData.overflow_menu,
                        navFrom,
                        1
                    )
                    activity.toastHelper.showSuccess(activity.getString(R.string.board_sources_updated))
                }
                .doOnError {
                    submitMagazineEditEvent(
                        target,
                        UsageEvent.EventDataType.edit_sources,
                        UsageEvent.MethodEventData.overflow_menu,
                        navFrom,
                        0
                    )
                    activity.toastHelper.showError(activity.getString(R.string.board_sources_update_failed))
                }
                .doFinally { dismissProgress(activity) }
                .subscribe(NoOpConsumer())
        }

        /**
         * Used by doFinally above, so the progress dialog is dismissed after both success and
         * error.
         */
        private fun dismissProgress(activity: FlipboardActivity) {
            activity.dismissProgressDialog()
        }

        /** The URL of a contributor's avatar [image] (from [service]) at the size the rows show. */
        private fun authorImageUrl(image: Image?, @Suppress("UNUSED_PARAMETER") service: String?): String? {
            // Prefers the small URL and falls back to the medium one. A null image, or one with
            // neither URL, gives null.
            return image?.smallURL ?: image?.mediumURL
        }
    }
}
