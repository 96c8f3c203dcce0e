/*
 * Follow toggle that shows a follow label or a following icon in a flipper and turns taps on
 * either into follow or unfollow requests for one Section. A tap goes through setFollowing, which
 * either hands the choice to a caller-supplied callback or walks a chain of sign-in, login and
 * minimum-section checks before acting through the current user. Without that callback, the
 * flipper tracks the section's followed state from setSection, from attach and from matching
 * SectionRequest updates published by UserSession. Taps do nothing until setSection has been
 * called.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import app.startup.BriefingIntents
import app.startup.FlipboardUiUtils
import app.startup.SignInManager
import util.bindToView
import util.findActivity
import com.google.android.material.snackbar.Snackbar
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ArgumentPage
import flipboard.activities.SignInStepFragment
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowTopicHelper
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import res.AnimIds
import res.ColorIds
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import dk.ColorUtils
import util.RxUtils
import dk.StringFormatter

class FollowButton : FrameLayout {

    /**
     * When set, taps skip every built-in check and only report the section and wanted state here;
     * it also stops setSection, attach and session updates from driving the flipper.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null

    /**
     * Source label passed to the follow, unfollow, sign-in and section-link calls.
     */
    var from = "follow_button"

    private var section: Section? = null

    private var feedId: String? = null

    var ad: Ad? = null

    var onShowPersonalizeSheet: (() -> Unit)? = null

    private val followButton by bindView<TextView>(ViewIds.follow_button_text)

    private val followingButton by bindView<FLChameleonImageView>(ViewIds.following_button)

    /**
     * Displayed child 1 is the followed state and child 0 the unfollowed one, as set by
     * setFlipperState.
     */
    private val followingButtonFlipper by bindView<ViewFlipper>(ViewIds.following_button_flipper)

    private var requireAccount = false

    /**
     * Listener given to setOnClickListener; the two child click handlers call it after their own
     * work.
     */
    private var clickListener: OnClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attr: AttributeSet) : super(context, attr)

    companion object FollowButtonDialogs {
        // Asks for confirmation; only a positive answer unfollows and shows the unfollowed
        // snackbar.
        private fun showUnfollowDialog(view: View, section: Section, from: String, ad: Ad?) {
            val activity = view.findActivity()
            val dialog = AlertDialogFragment()
            dialog.setTitle(StringIds.unfollow_dialog_title)
            dialog.setMessage(activity.getString(StringIds.unfollow_dialog_message, section.title))
            dialog.setPositiveText(StringIds.unfollow)
            dialog.setNegativeText(StringIds.cancel)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    FlipboardManager.instance.currentUser.unfollowSection(section, true, from, section.adMetrics?.unfollow, ad)
                    FlipboardUiUtils.showSnackbar(view, activity, StringIds.unfollowed_message, Snackbar.LENGTH_SHORT)
                }
            })
            dialog.showIfActive(activity, "unfollow_confirmation")
        }
    }

    /**
     * The stored listener runs with this button as the view, whether or not the follow went ahead.
     */
    private fun onFollowClicked(view: View) {
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onUnfollowClicked(view: View) {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    /**
     * Branches are tried in order and the first match wins: with requireAccount false, a
     * logged-out user tapping follow on a profile section gets the login dialog, while a topic not
     * yet among the user's sections reaches the follow call. Outside the callback branch the
     * flipper is not changed here.
     */
    private fun setFollowing(b: Boolean) {
        val section = section ?: return
        // Flips at once to the requested state, without waiting for the callback's outcome.
        onFollowButtonClicked?.let {
            it.invoke(section, b)
            setFlipperState(followingButtonFlipper, b)
            return
        }

        // Opens the section instead of following it; this branch needs b, requireAccount and
        // shouldSkipSync all true.
        if (b && requireAccount && FlipboardManager.instance.currentUser.shouldSkipSync()) {
            BriefingIntents.openSectionLink(findActivity(), section.toValidSectionLink(), false, from, null, null, null, null, "briefing_plus_follow")
        } else if (b && SignInManager.hasPendingAccountDetails() && requireAccount) {
            // On a successful sign-in the call repeats with the same b, so every check runs again.
            AccountLoginActivity.startForResult(findActivity(), from, SignInStepFragment(section.title)) { result ->
                if (result.isSuccessful) {
                    this.setFollowing(b)
                }
            }
        } else if (section.isProfile && FlipboardManager.instance.currentUser.isLoggedOut) {
            val dialog = AlertDialogFragment()
            dialog.setTitle(StringIds.login_required_title)
            dialog.setMessage(StringIds.login_required_message)
            dialog.setPositiveText(StringIds.log_in)
            dialog.setNegativeText(StringIds.cancel)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    AccountLoginActivity.startForResult(findActivity(), "follow_button", ArgumentPage(section.title)) { result ->
                        if (result.isSuccessful) {
                            this@FollowButton.setFollowing(b)
                        }
                    }
                }
            })
            dialog.show(findActivity().supportFragmentManager, "login")
        } else if (section.isInUserToc && FlipboardManager.instance.currentUser.sections.size <= 2) {
            findActivity().toastHelper.showToast(context.getString(StringIds.minimum_sections_message))
        } else {
            if (b) {
                // The personalize sheet may open once the async follow hands back the followed
                // section.
                FlipboardManager.instance.currentUser.followSectionAsync(section, true, true, from, section.adMetrics?.follow, ad, feedId) { followedSection ->
                    tryShowPersonalizeSheet(followedSection)
                }

                // Shown right away, before the async follow completes.
                FlipboardUiUtils.showSnackbarText(this, StringFormatter.format(context.getString(StringIds.followed_section_format), section.title), Snackbar.LENGTH_SHORT)
            } else {
                // The pending section is added as soon as the dialog opens, before the user
                // confirms or cancels.
                showUnfollowDialog(this, section, from, ad)
                FlipboardManager.instance.currentUser.addPendingSection(section)
            }
        }
    }

    private fun tryShowPersonalizeSheet(section: Section) {
        // Needs a topic, a logged-in user and fewer dynamic favorites than the configured maximum.
        if (section.isTopic && !FlipboardManager.instance.currentUser.isLoggedOut &&
                FavoritesManager.countDynamicFeeds() < ConfigManager.getConfig().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            // When the sheet reports back, the topic is followed if needed, passing on whether to
            // center on the article.
            BoardCustomizePresenter.show(findActivity(), section, UsageEvent.MethodEventData.personalize,
                    "follow_button", StringIds.personalize_sheet_title, StringIds.personalize_sheet_subtitle) { centerOnArticle: Boolean ->
                FollowTopicHelper.followTopicIfNeeded(findActivity(), section, "follow_button", centerOnArticle)
            }
        }
    }

    fun setFollowingButtonCentered(center: Boolean) {
        val layoutParams = followingButton.layoutParams as LayoutParams
        layoutParams.gravity = if (center) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = layoutParams
    }

    fun setFlipperState(flipper: ViewFlipper, followed: Boolean) {
        // Setting the child only when it differs keeps the flip animations from running again for
        // an unchanged state.
        if (followed && flipper.displayedChild != 1) {
            flipper.displayedChild = 1
        } else if (!followed && flipper.displayedChild != 0) {
            flipper.displayedChild = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            if (onFollowButtonClicked == null) {
                setFlipperState(followingButtonFlipper, section!!.isFollowed)
            }
        }
        if (isInEditMode) {
            return
        }
        // Keep the flipper in sync with follow changes made elsewhere for the same section
        val updates = UserSession.getUpdates().filter { it is SectionRequest }.map { it as SectionRequest }
        RxUtils.applySchedulers(updates.bindToView(this)).doOnNext { sectionRequest ->
            val updatedSection = sectionRequest.section
            // Only updates whose section matches this one's remote id move the flipper, using the
            // updated section's followed flag.
            if (onFollowButtonClicked == null && section != null && section!!.matchesRemoteId(updatedSection.remoteId)) {
                setFlipperState(followingButtonFlipper, updatedSection.isFollowed)
            }
        }.subscribe()
    }

    fun setSection(section: Section) {
        this.section = section
        // Without a callback the flipper reflects the section immediately; with one it keeps
        // whatever state taps last set.
        if (onFollowButtonClicked == null) {
            setFlipperState(followingButtonFlipper, section.isFollowed)
        }
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        val params = followButton.layoutParams
        // Width depends only on login state: a fixed dimension when logged out, wrap content
        // otherwise.
        params.width = if (FlipboardManager.instance.currentUser.isLoggedOut) {
            resources.getDimensionPixelOffset(DimenRes.follow_button_width)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        if (FlipboardManager.instance.currentUser.isLoggedOut && requireAccount) {
            val icon = RxUtils.getDrawable(findActivity(), DrawableIds.follow_account_icon)
            icon.setColorFilter(ColorUtils.createColorFilter(context, ColorIds.follow_account_icon_tint))
            // Scaled to 65 percent of its intrinsic size, so a 48-pixel icon becomes 31 pixels
            // (31.2 truncated).
            icon.setBounds(0, 0, (icon.intrinsicWidth * .65).toInt(), (icon.intrinsicHeight * .65).toInt());
            followButton.setCompoundDrawables(icon, null, null, null)
            followButton.setText(StringIds.sign_in_to_follow)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(StringIds.follow)
        }
    }

    fun setInverted(inverted: Boolean) {
        when {
            inverted -> {
                followButton.setBackgroundResource(DrawableIds.follow_button_background_inverted)
                followButton.setTextColor(RxUtils.getColor(context, ColorIds.follow_text_inverted))
                followingButton.setBackgroundResource(DrawableIds.following_button_background_inverted)
                followingButton.setDefaultColorResource(ColorIds.following_icon_inverted)
            }
            else -> {
                followButton.setBackgroundResource(DrawableIds.follow_button_background)
                followButton.setTextColor(RxUtils.getColor(context, ColorIds.follow_text))
                followingButton.setBackgroundResource(DrawableIds.following_button_background)
                followingButton.setDefaultColorResource(ColorIds.following_icon)
            }
        }
    }

    /**
     * Stores the listener instead of attaching it to the frame, so only taps on the follow text or
     * following icon reach it, after the internal handling.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with attachToRoot true so the bindView lookups find the children inside this
        // frame.
        inflater.inflate(LayoutIds.follow_button, this, true)
        followButton.setOnClickListener { onFollowClicked(it) }
        followingButton.setOnClickListener { onUnfollowClicked(it) }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimIds.flip_in)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AnimIds.flip_out)
    }
}
