/*
 * Builds a topic header bar that shows a section's hashtag title and follower count, and decides
 * which of its personalize, invite and follow buttons appear. setItem binds the section to show,
 * which is the root section when one is given, wires the click handlers and stores that section in
 * currentSection. A subscription made at construction compares each SectionRequest from
 * UserSession against currentSection and reruns updateButtons on a match. The invite handler
 * builds link properties on an IO coroutine and starts each resulting intent on the main thread. A
 * loading dialog stays up until that work ends.
 */
package app.topicheader

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.messaging.NoOpConsumer
import app.startup.FlipboardUiUtils
import app.feed.getAuthStrippedRemoteId
import util.bindToView
import util.findActivity
import app.startup.prefixWithColoredHash
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FollowButton
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowTopicHelper
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.ConfigManager
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserSession
import flipboard.space.SubsectionsBarState
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.RxUtils
import resources.R

class TopicHeaderView(
    context: Context,
) : ConstraintLayout(context) {
    /**
     * This block must stay above the property initializers below. Kotlin runs initializers and
     * init blocks in declaration order, so the findViewById calls need the layout already
     * inflated.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.topic_header, this)
        findViewById<View>(R.id.topic_header_back_button).setOnClickListener {
            findActivity().onBackPressed()
        }
    }

    /**
     * Set only by setItem, so no update can match a section before the first bind.
     */
    private var currentSection: Section? = null

    private val tagView: TextView = findViewById(R.id.topic_header_tag)
    private val followerCountView: TextView = findViewById(R.id.topic_header_follower_count)
    private val followButton: FollowButton = findViewById(R.id.topic_header_follow_button)
    private val personalizeButton: View = findViewById(R.id.topic_header_personalize_button)
    private val inviteButton: View = findViewById(R.id.topic_header_invite_button)
    private val overflowButton: View = findViewById(R.id.topic_header_overflow_button)
    private val subsectionsBar: TopicSpaceSubsectionsBar = findViewById(R.id.topic_header_subsections_bar)

    init {
        RxUtils.ui(
            UserSession.updates
                .asObservable()
                .filter { it is SectionRequest }
                .map { it as SectionRequest }
                .bindToView(this)
        )
            .doOnNext { followingChangedEvent ->
                val section = currentSection
                // Matching is by remoteId rather than object identity, so a new Section instance
                // for the same topic still refreshes the buttons. The event's section is the one
                // passed on.
                if (section?.remoteId == followingChangedEvent.section.remoteId) {
                    // This could be the topic. Need to update our buttons.
                    updateButtons(followingChangedEvent.section)
                }
            }
            .subscribe(NoOpConsumer())
    }

    /**
     * The three visibility decisions must run in this order, because invite reads personalize's
     * result and follow reads invite's. Example: a logged-in user on a followed topic, with push,
     * Branch and the config flag all on, gets personalize and invite shown and follow hidden. If
     * the topic is unfollowed, personalize and invite are hidden and follow shows whenever
     * canAddToFlipboard holds.
     */
    private fun updateButtons(section: Section) {
        val user = FlipboardManager.instance.user
        val fm = FlipboardManager.instance
        val canAddToFlipboard =
            section.canAddToFlipboard(user) && !user.shouldSkipSync()

        // Update visibility of Personalize
        personalizeButton.visibility = if (canAddToFlipboard &&
            section.isFollowed() && !user.isLoggedOut) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Update visibility of Branch
        inviteButton.visibility = if (personalizeButton.visibility == View.VISIBLE &&
            fm.isPushEnabled && fm.isBranchEnabled && ConfigManager.config.enableBranchSDK &&
            (section.isMagazine || section.isTopic)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        followButton.visibility = if (canAddToFlipboard && inviteButton.visibility != View.VISIBLE) {
            View.VISIBLE
        } else {
            View.GONE
        }

        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own stored copy of the section with this id, falling back to the
            // passed section when the user has none.
            val actualSection = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(actualSection)
            followButton.setFeedId(actualSection.remoteId)
        }
    }

    fun setItem(
        section: Section,
        rootSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        savedState: SubsectionsBarState.SavedState?,
        selectSectionListener: ((ValidSectionLink) -> Unit)?
    ) {
        // The header, follower count, personalize action and button state use the root section
        // when present. Invite, overflow and subsection selection use section itself.
        val sectionForHeader = rootSection ?: section
        currentSection = sectionForHeader
        // A null title leaves the tag text null.
        tagView.text = sectionForHeader.title?.prefixWithColoredHash()

        // Subscribe to the follower count.
        RxUtils.ui(
            sectionForHeader
                .observeMetrics("follower")
                .map { m -> m.value?.let { AvatarDrawables.followerCountText(context, it) } ?: "" }
                .bindToView(this)
        )
            .subscribe { followersCount -> RxUtils.setText(followerCountView, followersCount) }

        // Set before updateButtons, so the follow button already carries the navigation source
        // when it is bound.
        followButton.from = navFrom
        personalizeButton.setOnClickListener {
            BoardCustomizePresenter.show(
                findActivity(),
                sectionForHeader,
                UsageEvent.MethodEventData.personalize,
                "layout_nav_bar"
            ) { shouldFollowTopic ->
                FollowTopicHelper.followTopicIfNeeded(
                    findActivity(), sectionForHeader,
                    "layout_nav_bar", shouldFollowTopic
                )
            }
        }

        inviteButton.setOnClickListener {
            val flipboardAccount = FlipboardManager.instance.user
                .findAccount("flipboard")
            val title = section.title
            // Without a "flipboard" account or a section title, the click does nothing and no
            // loading dialog appears.
            if (flipboardAccount != null && title != null) {
                DialogHelper.showLoading(findActivity())
                GlobalScope.launch(Dispatchers.IO) {
                    // strip out auth strip
                    val sectionRemoteId = getAuthStrippedRemoteId(section.remoteId)
                    val uid = FlipboardManager.instance.user.uid
                    val authorUsername = flipboardAccount.name
                    val profileImageUrl = flipboardAccount.profileImageUrl
                    // Falls back in order from the profile section's remoteid, to the account
                    // user's service, to the account's own service.
                    val serviceId = flipboardAccount.user?.
                        profileSection?.remoteid ?: flipboardAccount.user?.service ?: flipboardAccount.service
                    val sourceUrl = section.meta.sourceURL

                    val branchProperties = BranchProperties(
                        sectionRemoteId, serviceId, uid,
                        authorUsername, title, profileImageUrl, "", sourceUrl
                    )
                    // Any exception while building or collecting the link is swallowed. The
                    // finally block still dismisses the loading dialog on the main thread, and it
                    // does so too when branchLinkFlow returns null and nothing is collected.
                    try {
                        FlipboardManager.instance.branchLinkFlow(context, branchProperties)?.collect {
                            withContext(Dispatchers.Main) {
                                context.startActivity(it)
                            }
                        }
                    } catch (e: Exception) {
                        // No invite is started when the link cannot be built.
                    } finally {
                        withContext(Dispatchers.Main) {
                            DialogHelper.dismissDialogAsync(findActivity(), "loading")
                        }
                    }
                }
            }
        }


        // Runs after currentSection is set, so later SectionRequest events refresh the same
        // section that was drawn here.
        updateButtons(sectionForHeader)

        overflowButton.setOnClickListener {
            // Passes both the current section and the root, along with the caller's subsection
            // list and listener, which may be null.
            FastSectionSwitcher(findActivity(), section, rootSection, subsections, selectSectionListener).showDialog()
        }

        // The bar shows only when both the list and the listener are given, with section's
        // remoteId as the selected entry. Otherwise it is hidden explicitly, so rebinding this
        // view without subsections hides a bar left from an earlier bind.
        if (subsections != null && selectSectionListener != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.setSubsections(
                subsections,
                section.remoteId,
                savedState,
                { selectSectionListener.invoke(it) }
            )
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
