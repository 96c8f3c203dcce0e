/*
 * Lays out a content-guide header with a vertical stack on the start side (avatar, title, author
 * row, description) and an options button and follow button placed from the end side. Callers fill
 * it through the setters and bindFollowButton, which change only children's content and
 * visibility. onMeasure sizes the stack with both buttons' widths removed, and onLayout places the
 * buttons first, then the stack from the top down. Whether the options button is visible controls
 * both the follow button's margins and its vertical alignment.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.R
import extensions.setOptionalText

/**
 * Header view for a section's content guide, with an optional options button and a follow button.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : MarginViewGroup(context, attrs) {

    private val optionsView: View
    private val followButton: FollowButton
    private val avatarView: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView

    private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE
    /**
     * The listener set in init reads this property at click time, so assigning a new lambda after
     * construction takes effect. The default does nothing.
     */
    var onOptionsClick: (View) -> Unit = { }

    /**
     * This spacing serves as both the top and bottom padding and as the follow button's margin
     * when the options button is hidden.
     */
    private val padding: Int

    enum class AvatarDisplayType {
        HIDDEN,
        SMALL_INLINE,
        LARGE_TOP
    }

    init {
        padding = resources.getDimensionPixelSize(R.dimen.content_guide_header_fb_view_spacing)
        LayoutInflater.from(context).inflate(R.layout.content_guide_header_fb_view, this)

        setPadding(0, padding, 0, padding)

        optionsView = findViewById(R.id.section_content_guide_header_options)
        followButton = findViewById(R.id.section_content_guide_header_follow)
        avatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        optionsView.setOnClickListener { onOptionsClick(it) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val topBound = paddingTop
        val bottomBound = bottom - top - paddingBottom
        val leftBound = paddingLeft
        val rightBound = right - left - paddingRight
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val layoutHelper = MarginViewGroup
        // Buttons are placed from the end edge, which is the left bound in RTL and the right bound
        // otherwise.
        var currentSide = if (isRtl) leftBound else rightBound
        // The value layoutHorizontal returns for the options view is added to currentSide, so the
        // follow button starts where the options view stopped.
        currentSide += MarginViewGroup.layoutHorizontal(optionsView, currentSide, topBound, bottomBound, Gravity.TOP, isRtl)
        // When options are shown, the follow button is centered vertically within the options
        // view's bounds, matching the zero margins set in onMeasure. Otherwise it sits at the top
        // with padding margins.
        if (optionsView.visibility == View.VISIBLE) {
            MarginViewGroup.layoutHorizontal(followButton, currentSide, optionsView.top, optionsView.bottom, Gravity.CENTER_VERTICAL, isRtl)
        } else {
            MarginViewGroup.layoutHorizontal(followButton, currentSide, topBound, bottomBound, Gravity.TOP, isRtl)
        }
        // consumed accumulates each child's height with margins, so each view starts directly
        // below the previous one. The description comes last, so its height is not needed.
        var consumed = 0
        consumed += MarginViewGroup.layoutFromTop(avatarView, topBound + consumed, leftBound, rightBound, Gravity.START)
        consumed += MarginViewGroup.layoutFromTop(titleView, topBound + consumed, leftBound, rightBound, Gravity.START)
        consumed += MarginViewGroup.layoutFromTop(authorRow, topBound + consumed, leftBound, rightBound, Gravity.START)
        MarginViewGroup.layoutFromTop(descriptionView, topBound + consumed, leftBound, rightBound, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = paddingTop + paddingBottom
        measureChildWithMargins(optionsView, widthMeasureSpec, heightMeasureSpec)
        val followButtonLayout = followButton.layoutParams as ViewGroup.MarginLayoutParams
        // The margins must be set before the follow button is measured, so that the measurement
        // and getWidthWithMargins below include them.
        val margin = if (optionsView.visibility == View.VISIBLE) 0 else padding
        followButtonLayout.setMargins(margin, margin, margin, margin)
        measureChildWithMargins(followButton, widthMeasureSpec, heightMeasureSpec)

        val layoutHelper = MarginViewGroup
        // Avatar, title and author row lose both buttons' widths. For example, a 360px width with
        // buttons of 48px and 96px leaves at most 216px.
        val horizontalOffset = MarginViewGroup.getWidthWithMargins(optionsView) + MarginViewGroup.getWidthWithMargins(followButton)
        measureChildWithMargins(avatarView, widthMeasureSpec, horizontalOffset, heightMeasureSpec, 0)
        height += MarginViewGroup.getHeightWithMargins(avatarView)

        measureChildWithMargins(titleView, widthMeasureSpec, horizontalOffset, heightMeasureSpec, 0)
        height += MarginViewGroup.getHeightWithMargins(titleView)

        measureChildWithMargins(authorRow, widthMeasureSpec, horizontalOffset, heightMeasureSpec, 0)
        height += MarginViewGroup.getHeightWithMargins(authorRow)

        // The description is measured at full width, with no button offset.
        measureChildWithMargins(descriptionView, widthMeasureSpec, heightMeasureSpec)
        height += MarginViewGroup.getHeightWithMargins(descriptionView)

        setMeasuredDimension(width, height)
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setOptionalText(description)
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    /**
     * HIDDEN hides both avatar spots. SMALL_INLINE loads into the author row's avatar and shows
     * the author name. LARGE_TOP uses the large avatarView and hides the author row, so authorName
     * is ignored.
     */
    fun setAvatar(avatarType: AvatarDisplayType, avatarImage: Image? = null, authorName: CharSequence? = null) {
        avatarDisplayType = avatarType
        if (avatarType == AvatarDisplayType.HIDDEN) {
            avatarView.visibility = View.GONE
            authorRow.visibility = View.GONE
        } else {
            val avatarTarget: ImageView
            if (avatarType == AvatarDisplayType.SMALL_INLINE) {
                avatarTarget = authorAvatarView
                authorNameView.setOptionalText(authorName)
                avatarView.visibility = View.GONE
                authorRow.visibility = View.VISIBLE
            } else {
                avatarTarget = avatarView
                avatarView.visibility = View.VISIBLE
                authorRow.visibility = View.GONE
            }
            // Both visible modes use the same placeholder-backed request; only the target view
            // differs.
            ImageLoader.createRequestFactory(context)
                    .placeholderResId(R.drawable.round_sectionprofile_light)
                    .fromImage(avatarImage)
                    .into(avatarTarget)
        }
    }

    fun setAvatarUrl(avatarType: AvatarDisplayType, avatarUrl: String?, authorName: CharSequence?) {
        // A null URL yields a null image, which is passed on unchanged to setAvatar.
        val avatarImage = avatarUrl?.let { Image(imageURL = it) }
        setAvatar(avatarType, avatarImage, authorName)
    }

    fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
        val manager = FlipboardManager.instance
        val user = manager.currentUser
        // The button is shown only when the section can be added for the current user and that
        // user is not skipping sync. Otherwise it is hidden and none of its fields are updated.
        val shouldDoFollowAction = section.canAddToFlipboard(user) && !user.shouldSkipSync()
        followButton.visibility = if (shouldDoFollowAction) View.VISIBLE else View.GONE
        if (shouldDoFollowAction) {
            // prefer the user's own instance of this section when there is one
            val actualFeedInstance = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(actualFeedInstance)
            followButton.setFeedId(actualFeedInstance.remoteId)
            followButton.from = "fast_section_switcher"
            followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
        }
    }
}
