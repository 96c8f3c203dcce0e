/*
 * A profile header for an AppBarLayout that shows either the signed-in account or a section's
 * author, and animates while the bar collapses. onMeasure stacks the heights of the avatar, name,
 * username/followers row and bio, then records collapseRange and scaleFactor. onLayout places the
 * children top-down and stores how far the avatar must move to sit centred on the placeholder.
 * While the view is attached, the offset listener uses those stored values to shrink the avatar
 * into the placeholder and to shift the card. Until a measure and a layout pass have run, the
 * listener works with the default values.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import dk.interpolate
import util.setTextOrGone
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyDimensionForView
import flipboard.gui.section.AvatarDrawables
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.min
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

/**
 * Children are resolved by id through bindView from the layout that init inflates into this group.
 */
class ProfileHeaderView(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {
    private val avatarImageViewPlaceholder: View by bindView(ViewIds.profileHeaderAvatarPlaceholder)
    private val avatarImageView: ImageView by bindView(ViewIds.profileHeaderAvatar)
    private val cardView: View by bindView(ViewIds.profileHeaderCard)
    private val nameTextView: TextView by bindView(ViewIds.profileHeaderName)
    private val usernameAndFollowersCountLayout: View by bindView(ViewIds.profileHeaderUsernameAndFollowersCount)
    private val usernameTextView: TextView by bindView(ViewIds.profileHeaderUsername)
    private val followersCountSeparatorView: View by bindView(ViewIds.profileHeaderFollowersCountSeparator)
    private val followersCountTextView: TextView by bindView(ViewIds.profileHeaderFollowersCount)
    private val bioTextView: TextView by bindView(ViewIds.profileHeaderBio)

    private val profileAvatarSize: Int by lazyDimensionForView(DimenRes.profileAvatarSize)
    private val profileButtonsIconSize: Int by lazyDimensionForView(DimenRes.profileButtonsIconSize)
    private val verifiedIconPadding: Int by lazyDimensionForView(DimenRes.verifiedIconPadding)

    /**
     * One instance is kept so that the same listener object can be removed in
     * onDetachedFromWindow.
     */
    private val offsetChangedListener = OffsetChangedListener()

    // Difference between the minimum height and the measured height
    private var collapseRange = 0f

    // The scale factor of the avatar image view when fully collapsed
    private var scaleFactor = 1f
    /**
     * Pixel distances between the avatar's centre and the placeholder's centre, set in onLayout
     * and applied in full at the end of the collapse animation.
     */
    private var avatarOffsetX = 0
    private var avatarOffsetY = 0

    /**
     * The avatar, the name and the username all share this callback; while it is null, those taps
     * do nothing.
     */
    var onProfileClickListener: (() -> Unit)? = null
    var onFollowersClickListener: (() -> Unit)? = null

    init {
        // Inflation has to come before the listeners below, because the bindView delegates look up
        // their children inside this group.
        LayoutInflater.from(context).inflate(LayoutIds.profile_header_view, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * Reads the "flipboard" account. Without one, the name falls back to the default string, while
     * the username, bio and avatar URL all receive null.
     */
    fun bindAccount(context: Context) {
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val avatar = account?.profileImageUrl
        val name = if (account != null) account.name else context.getString(StringIds.profileHeaderDefaultName)
        val formattedName = if (account != null) "@${account.screenname}" else null
        val description = account?.user?.description
        // The drawable built from the name is both the placeholder while the URL loads and the
        // only image when there is no URL.
        val drawable = AvatarDrawables.createAvatarDrawable(context, account?.name, profileAvatarSize)
        if (avatar != null) {
            with(ImageLoader.createRequestFactory(context).resizeToOriginal()) {
                placeholder(drawable).fromUrl(avatar).into(avatarImageView)
            }
        } else {
            avatarImageView.setImageDrawable(drawable)
        }
        nameTextView.setTextOrGone(name)
        usernameTextView.setTextOrGone(formattedName)
        bioTextView.setTextOrGone(description)
    }

    /**
     * Same flow as bindAccount, but from section metadata; a null profileSectionLink leaves the
     * image, username and bio null.
     */
    fun bindSection(section: Section) {
        val name = section.authorName
        val profileSectionLink = section.meta.profileSectionLink
        val avatarImage = profileSectionLink?.image
        val verifiedType = profileSectionLink?.verifiedType
        val formattedName = profileSectionLink?.let { "@${it.username}" }
        val description = profileSectionLink?.description
        val drawable = AvatarDrawables.createAvatarDrawable(context, name, profileAvatarSize)
        if (avatarImage != null) {
            with(ImageLoader.createRequestFactory(context).resizeToOriginal()) {
                placeholder(drawable).fromImage(avatarImage).into(avatarImageView)
            }
        } else {
            avatarImageView.setImageDrawable(drawable)
        }
        nameTextView.setTextOrGone(name)
        // The else branch clears any badge and its padding, so a view rebound to an unverified
        // section does not keep a previous badge.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableIds.verifiedBadge, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            nameTextView.compoundDrawablePadding = 0
        }
        usernameTextView.setTextOrGone(formattedName)
        bioTextView.setTextOrGone(description)
    }

    /**
     * The separator is shown only for a non-null, non-blank count; for example, "" or "  " hides
     * it.
     */
    fun setFollowersCount(followersCount: String?) {
        // The current user's hideFollowersCount setting overrides any count passed in.
        if (FlipboardManager.instance.currentUser.hideFollowersCount()) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            followersCountSeparatorView.visibility =
                if (followersCount != null && !followersCount.isBlank()) View.VISIBLE else View.GONE
            followersCountTextView.setTextOrGone(followersCount)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(offsetChangedListener)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(offsetChangedListener)
        super.onDetachedFromWindow()
    }

    /**
     * The card is placed at the top without advancing top, so the avatar is laid out over it. The
     * bio comes last, so its height is not added.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        MarginViewGroup.run {
            layoutFromTop(cardView, top, left, right, Gravity.CENTER_HORIZONTAL)
            top += layoutFromTop(avatarImageView, top, left, right, Gravity.START)
            top += layoutFromTop(nameTextView, top, left, right, Gravity.START)
            top += layoutFromTop(usernameAndFollowersCountLayout, top, left, right, Gravity.START)
            layoutFromTop(bioTextView, top, left, right, Gravity.START)
            // Under RTL, the placeholder is laid out from the right edge.
            val isEnd = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val globalLeft = if (isEnd) right else left
            // The placeholder is passed minimumHeight and CENTER_VERTICAL, which positions it
            // within the collapsed bar's height.
            layoutHorizontalReversed(avatarImageViewPlaceholder, globalLeft, 0, minimumHeight, Gravity.CENTER_VERTICAL, isEnd)
            // Centre-to-centre difference. In LTR, with the placeholder at left 40 and width 48
            // and the avatar at left 16 and width 96: 40-16+(48-96)/2 = 0, since both centres sit
            // at 64.
            val xDelta =
                if (isEnd) avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2 else (avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2)
            avatarOffsetX = xDelta
            // Vertical centre-to-centre difference. With the placeholder at top 4 and height 48
            // and the avatar at top 100 and height 96: 4-100+(48-96)/2 = -120.
            val yDelta =
                avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
            avatarOffsetY = yDelta
        }
    }

    /**
     * The card is measured but left out of childViewHeight, since it sits behind the stacked
     * children.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildView(bioTextView, widthMeasureSpec, heightMeasureSpec)
        val childViewHeight = MarginViewGroup.run {
            getHeightWithMargins(avatarImageView) +
                    getHeightWithMargins(nameTextView) +
                    getHeightWithMargins(usernameAndFollowersCountLayout) +
                    getHeightWithMargins(bioTextView)
        }
        // The width is always the spec's size, while the height follows the stacked children
        // within the spec's limits.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            View.resolveSize(childViewHeight, heightMeasureSpec)
        )
        // Negative whenever the view is taller than its minimum. For example, with a minimum of 56
        // and a measured height of 300, this gives -244.
        collapseRange = (minimumHeight - measuredHeight).toFloat()
        // The guard skips division by a zero width and keeps the previous scaleFactor.
        avatarImageView.measuredWidth.takeIf { it > 0 }?.let { avatarWidth ->
            scaleFactor = profileButtonsIconSize.toFloat() / avatarWidth
        }
    }

    private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            val absoluteOffset = verticalOffset.toFloat()
            // verticalOffset becomes more negative as the bar collapses, so this translation grows
            // positive and counters the header's upward movement.
            cardView.setTranslationY(-absoluteOffset)
            // Both values are negative while collapsing. For example, -122 / -244 = 0.5.
            val scrollProgress = absoluteOffset.let { it / collapseRange }
            // The avatar animation completes within the first 40% of the collapse: a progress of
            // 0.2 gives 0.5, and 0.4 or more gives 1.
            val `val` = min(scrollProgress / 0.4f, 1f)
            // At val 0 the scale is 1; at val 1 it is scaleFactor, the icon size divided by the
            // avatar's measured width.
            val scale = interpolate(`val`, 1f, scaleFactor)
            avatarImageView.scaleX = scale
            avatarImageView.scaleY = scale
            avatarImageView.translationX = `val` * avatarOffsetX
            // Subtracting the offset cancels the header scroll, so the avatar moves only by its
            // share of avatarOffsetY.
            avatarImageView.translationY = `val` * avatarOffsetY - absoluteOffset
        }
    }
}
