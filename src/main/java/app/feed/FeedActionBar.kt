/*
 * A themed action bar view for a feed. It places a back button at the start edge, a buttons
 * container at the end edge, and between them either a centered flipboard button or a section
 * title. Callers set its content through updateHeader, which picks a logo or text title and the
 * share, flip and compose buttons, then hands off to updateFollowAndPersonalizeButtons for the
 * follow, personalize and invite buttons. The visibilities set there decide which middle view
 * onLayout places. onMeasure sizes the back button and container first, because their widths are
 * taken from what the middle views may use.
 */
package app.feed

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import res.AttrIds
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import app.startup.SectionTextFormatter
import util.findActivity
import app.startup.prefixWithColoredHash
import dk.ColorUtils
import app.theme.getThemeBoolean
import util.getThemeColor
import com.flipboard.data.models.BranchProperties
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.service.ConfigManager
import flipboard.service.DialogHelper
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedActionBar(context: Context) : MarginViewGroup(context) {

    val backButton: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    val personalizeButton: View
    val inviteButton: View
    val shareButton: View
    val flipButton: ImageView
    val flipComposeButton: View
    /**
     * Only this container, the back button, the flipboard button and the section title view are
     * measured and placed by this view's own onMeasure and onLayout; the other button fields get
     * no handling there.
     */
    private val buttonsContainer: View
    val sectionTitleView: View
    val flipboardButton: View
    val followButton: FollowButton
    val overflowButton: View

    init {
        LayoutInflater.from(this.context).inflate(LayoutIds.feed_action_bar, this)
        // Width fills the parent and height is the fixed action-bar dimension, set here so the
        // view carries these params even when added without explicit ones.
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(DimenRes.action_bar_height),
        )
        setBackgroundColor(this.context.getThemeColor(AttrIds.actionBarBackground))

        backButton = findViewById(ViewIds.package_action_bar_back_button)

        flipboardButton = findViewById(ViewIds.package_action_bar_flipboard_button)
        // Labels the flipboard button with the read-more footer text in the theme's primary text
        // color.
        flipboardButton.findViewById<TextView>(ViewIds.flipboard_button_text).apply {
            text = SectionTextFormatter.buildReadMoreFooter(this.context)
            setTextColor(this.context.getThemeColor(AttrIds.textPrimary))
        }

        sectionTitleView = findViewById(ViewIds.package_action_bar_section_title)
        // Tints the header icon with the primary text color so it matches the text title under any
        // theme.
        sectionTitleView.findViewById<ImageView>(ViewIds.header_icon).apply {
            colorFilter = ColorUtils.createColorFilter(sectionTitleView.context.getThemeColor(AttrIds.textPrimary))
        }

        headerTitle = findViewById(ViewIds.header_title)
        headerTitleImage = findViewById(ViewIds.header_title_image)
        buttonsContainer = findViewById(ViewIds.package_action_bar_buttons_container)
        personalizeButton = findViewById(ViewIds.package_action_bar_personalize_button)
        inviteButton = findViewById(ViewIds.package_action_bar_invite_button)
        shareButton = findViewById(ViewIds.package_action_bar_share_button)
        flipButton = findViewById(ViewIds.package_action_bar_flip_button)
        flipComposeButton = findViewById(ViewIds.package_action_bar_flip_compose_button)
        followButton = findViewById(ViewIds.package_action_bar_follow_button)
        overflowButton = findViewById(ViewIds.package_action_bar_overflow_button)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layoutHelper = MarginViewGroup
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // lay out back button
        var childLeft = if (rtl) contentRight else contentLeft
        // The back button starts at the start edge (left in LTR, right in RTL) and is vertically
        // centered.
        layoutHelper.layoutHorizontalReversed(
            backButton,
            childLeft,
            contentTop,
            contentBottom,
            Gravity.CENTER_VERTICAL,
            rtl
        )

        // lay out buttons container
        childLeft = if (rtl) contentLeft else contentRight
        // The container starts from the end edge; the value the helper returns is added to
        // childLeft, and the result is used below as the limit for the section title.
        childLeft += layoutHelper.layoutHorizontal(
            buttonsContainer,
            childLeft,
            contentTop,
            contentBottom,
            Gravity.CENTER_VERTICAL,
            rtl
        )

        // A visible flipboard button is centered across the whole content box, ignoring the back
        // button and container, and the section title is not placed at all.
        if (flipboardButton.visibility == View.VISIBLE) {
            layoutHelper.layoutCentered(
                flipboardButton,
                contentLeft,
                contentTop,
                contentRight,
                contentBottom,
            )
        } else {
            // layout section title view (logo/text)
            val width = contentRight - contentLeft
            val titleViewWidth = layoutHelper.getWidthWithMargins(sectionTitleView)
            // space is the gap on each side of a centered title: with content spanning 0 to 1000
            // and a 400px title, space is 300, so a centered title covers 300 to 700.
            val space = (width - titleViewWidth) / 2
            // With those numbers LTR takes min(container limit, 700) and RTL takes max(container
            // limit, 300), so the title stays centered unless the container's limit is nearer the
            // start, in which case that limit wins.
            childLeft = if (rtl) {
                max(childLeft, contentLeft + space)
            } else {
                min(childLeft, contentRight - space)
            }
            layoutHelper.layoutHorizontal(
                sectionTitleView,
                childLeft,
                contentTop,
                contentBottom,
                Gravity.CENTER_VERTICAL,
                rtl
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Back button and container are measured first so their margin-inclusive widths can be
        // passed as used width below, leaving the flipboard button and title view only the
        // remaining width.
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = MarginViewGroup
        val used = layoutHelper.getWidthWithMargins(backButton) +
                layoutHelper.getWidthWithMargins(buttonsContainer)
        measureChildWithMargins(flipboardButton, widthMeasureSpec, used, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, used, heightMeasureSpec, 0)
        // Reports exactly the sizes in the incoming specs, whatever the children measured, so the
        // parent's specs alone decide this view's size.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec),
        )
    }

    /**
     * Only the follow button keeps this value; nothing else in this view reads it.
     */
    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /**
     * When parentSection is given it becomes s and drives the logo, the share, flip and compose
     * choice and the follow buttons, while section only chooses which link title is appended. With
     * assumeFlipboardToc true only the three middle and container views change, so the inner
     * buttons keep whatever visibility they had before.
     */
    fun updateHeader(
        section: Section,
        parentSection: Section?,
        validSectionLinks: List<ValidSectionLink>?,
        assumeFlipboardToc: Boolean,
    ) {
        val s = parentSection ?: section
        if (assumeFlipboardToc) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        } else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE
            // The theme attribute useLightLogo, false when the theme lacks it, picks the light or
            // dark masthead logo of s.
            val ui = context.getThemeBoolean(AttrIds.useLightLogo, false)
            val logo = if (ui) s.meta.mastheadLogoLight else s.meta.mastheadLogoDark
            // The logo image replaces the text title only when the chosen logo has a valid URL;
            // otherwise the text branch below runs.
            if (logo?.hasValidUrl() == true) {
                headerTitle.visibility = View.GONE
                // CENTER_INSIDE keeps the whole logo visible, scaling it down if needed, without
                // cropping.
                headerTitleImage.getOrCreateImageView().scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageLoader.createRequestFactory(headerTitleImage.context)
                    .fromImage(logo)
                    .intoMediaView(headerTitleImage)
                headerTitleImage.visibility = View.VISIBLE
            } else {
                // With both a parent and a link list, the title is the parent's title, followed by
                // a colon, a line break and the title of the link whose remoteId equals section's,
                // when that link title exists and differs: parent Travel with link Europe shows
                // Travel: over Europe. Otherwise section's own title is used.
                headerTitle.text = if (parentSection != null && validSectionLinks != null) {
                    var title = parentSection.title
                    val linkTitle = validSectionLinks.find { it.remoteId == section.remoteId }?.title
                    if (linkTitle != null && linkTitle != title) {
                        title = "$title:\n$linkTitle"
                    }
                    // Here the hash prefix follows whether the parent is a topic, not whether
                    // section is.
                    if (parentSection.isTopic()) {
                        title?.prefixWithColoredHash()
                    } else {
                        title
                    }
                } else {
                    if (section.isTopic()) {
                        section.title?.prefixWithColoredHash()
                    } else {
                        section.title
                    }
                }

                headerTitle.setTextColor(headerTitle.context.getThemeColor(AttrIds.textPrimary))
                headerTitle.visibility = View.VISIBLE
                headerTitleImage.visibility = View.GONE
            }
            // Bundles show share and flip and never compose; other sections hide share and flip
            // and show compose only when the current user can edit s.
            if (s.isBundle()) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
            } else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                val userSession = FlipboardManager.instance.currentUser
                flipComposeButton.visibility = if (s.canUserEdit(userSession)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            // Reached only when assumeFlipboardToc is false.
            updateFollowAndPersonalizeButtons(s)
        }
    }

    /**
     * Bundles hide all three buttons. Otherwise follow and invite are never both visible, because
     * canFollow requires branchAvailable to be false; when follow is hidden, personalize shows for
     * topics and for boards that have a root, and is hidden otherwise.
     */
    fun updateFollowAndPersonalizeButtons(section: Section) {
        if (section.isBundle()) {
            followButton.visibility = View.GONE
            personalizeButton.visibility = View.GONE
            inviteButton.visibility = View.GONE
        } else {
            val flipboardManager = FlipboardManager.instance
            val userSession = flipboardManager.currentUser
            // True only for a user who is not logged out and follows this section as a topic.
            val isUserFollowingTopic = !flipboardManager.currentUser.isLoggedOut() && section.isTopic() && section.isFollowed()
            // The invite path also needs the user's account for the service named flipboard and a
            // non-null section title.
            val account = userSession.findAccount("flipboard")
            val sectionTitle = section.title
            // branchAvailable further requires push enabled, a non-anonymous user and the Branch
            // SDK enabled in config; all of these must hold together.
            val branchAvailable = flipboardManager.isPushEnabled && !flipboardManager.currentUser.isAnonymous() &&
                    ConfigManager.config.getEnableBranchSDK() && isUserFollowingTopic &&
                    section.isTopic() && (account != null) && sectionTitle != null
            val canFollow = !branchAvailable && section.canAddToFlipboard(userSession) &&
                    !flipboardManager.currentUser.shouldSkipSync()
            followButton.visibility = if (canFollow) View.VISIBLE else View.GONE
            inviteButton.visibility = if (branchAvailable) View.VISIBLE else View.GONE
            if (canFollow) {
                // Binds the follow button to the user's own copy of the section when one with the
                // same remoteId exists, falling back to the section passed in.
                val followSection = userSession.findSection(section.remoteId) ?: section
                followButton.setSection(followSection)
                followButton.setFeedId(followSection.remoteId)
                personalizeButton.visibility = View.GONE
            } else {
                personalizeButton.visibility = if (section.isTopic() ||
                    (section.isBoard() && !section.isBoardWithoutRoot())) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                // The click listener is set only on this path; when the invite button is later
                // hidden, any listener set earlier stays attached.
                if (branchAvailable && sectionTitle != null && account != null) {
                    inviteButton.setOnClickListener {
                        DialogHelper.showLoading(findActivity())
                        // The link is built off the main thread while the loading dialog is shown.
                        // Each emitted intent is started on the main thread; the dialog is
                        // dismissed there once the link flow ends, whether or not it gave one.
                        GlobalScope.launch(Dispatchers.IO) {
                            try {
                            // The sharer is identified by the profile section's remoteid, else the
                            // user's service, else the account's service. A null flow skips
                            // collecting, but the finally block still dismisses the dialog.
                            val branchUserUrlCallback = FlipboardManager.instance.branchLinkFlow(
                                context,
                                BranchProperties(
                                    getAuthStrippedRemoteId(section.remoteId),
                                    account.user?.profileSection?.remoteid
                                        ?: account.user?.service
                                        ?: account.service,
                                    userSession.uid,
                                    account.name,
                                    sectionTitle,
                                    account.profileImageUrl,
                                    "",
                                    section.meta.sourceURL
                                ),
                            )
                            // Each intent the flow emits starts an activity, so a flow emitting
                            // more than once starts more than one.
                            branchUserUrlCallback?.collect { intent ->
                                withContext(Dispatchers.Main) {
                                    context.startActivity(intent)
                                }
                            }
                            } catch (e: Exception) {
                                // No invite is started when the link cannot be built.
                            } finally {
                                // Runs after the flow completes or after a caught exception, so
                                // the loading dialog shown on click is dismissed on both paths.
                                withContext(Dispatchers.Main) {
                                    DialogHelper.dismissDialogAsync(findActivity(), "loading")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
