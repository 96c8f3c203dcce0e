/*
 * A custom view group for one suggested section: a hash-prefixed title, a count subtitle and a
 * follow button. It inflates its layout into itself. Measuring happens button-first, so the
 * button's width is reserved before the title and subtitle are measured. Layout stacks the title
 * and subtitle from the top-left and pins the button top-right. `bind` fills the text and, only
 * when the current user has the linked section, wires the follow button and the tap-to-open
 * action.
 */
package app.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.startup.prefixWithHash
import dk.StringFormatter
import util.setTextOrHide
import app.feed.item.SectionItem
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class FollowSectionView(context: Context) : MarginViewGroup(context) {
    private val titleView: TextView by bindView(ViewIds.follow_section_title)
    private val subtitleView: TextView by bindView(ViewIds.follow_section_subtitle)
    private val followButton: FollowButton by bindView(ViewIds.follow_section_follow_button)
    var item: SectionItem<FeedItem>? = null
    /**
     * Called with this view when the follow button is clicked.
     */
    var onFollow: ((FollowSectionView) -> Unit)? = null

    init {
        // A root is passed with the default attach flag, so the layout's views become children of
        // this view group.
        LayoutInflater.from(context).inflate(LayoutIds.follow_section_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftPos = paddingLeft
        // Coordinates are local: `rightPos` is the view's width minus the right padding.
        val rightPos = right - left - paddingRight
        val topPos = paddingTop
        // This is the bottom edge inside the padding, not a height. For example, top 0, bottom 100
        // and bottom padding 8 give 92.
        val height = bottom - top - paddingBottom

        MarginViewGroup.run {
            val currentTop = topPos
            // The value returned by `layoutFromTop` is added to the starting top, so the subtitle
            // starts below the title.
            val newTop = currentTop + layoutFromTop(titleView, currentTop, leftPos, rightPos, Gravity.LEFT)
            layoutFromTop(subtitleView, newTop, leftPos, rightPos, Gravity.LEFT)
        }

        val buttons = followButton
        MarginViewGroup.run {
            layoutFromRight(buttons, rightPos, topPos, height, Gravity.TOP)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The button is measured first because its width with margins is then passed as width
        // already used for the text views.
        measureChildWithMargins(followButton, widthMeasureSpec, heightMeasureSpec)

        val availableWidth = MarginViewGroup.run {
            getWidthWithMargins(followButton)
        }
        // Despite its name, `availableWidth` is the button's width with margins, passed as used
        // width so the text stops short of the button.
        measureChildWithMargins(titleView, widthMeasureSpec, availableWidth, heightMeasureSpec, 0)
        measureChildWithMargins(
            subtitleView,
            widthMeasureSpec,
            availableWidth,
            heightMeasureSpec,
            0
        )

        var height = paddingTop + paddingBottom

        MarginViewGroup.run {
            // The height is the larger of the stacked text and the button. For example, a title of
            // 20, a subtitle of 16 and a button of 40 give 40, plus padding.
            height += maxOf(
                getHeightWithMargins(titleView) + getHeightWithMargins(subtitleView),
                getHeightWithMargins(followButton)
            )
        }

        // The width is the spec size whatever the spec mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun bind(sectionLinkItem: SectionItem<FeedItem>, parent: Section?) {
        item = sectionLinkItem
        val currentUser = FlipboardManager.instance.currentUser
        // The section is looked up among the current user's sections by the link's remote id. When
        // this yields null, no follow wiring or click handler below runs.
        val section = currentUser.findSection(sectionLinkItem.sectionLink.remoteId)
        titleView.text = sectionLinkItem.title.prefixWithHash()
        // A null or 0 position passes null. A position of 1 uses the single-count string. Any
        // other value, such as 25, is formatted with `formatCount` and parsed as HTML.
        subtitleView.setTextOrHide(
            sectionLinkItem.position?.takeIf { it != 0 }?.let { position ->
                when (position) {
                    1 -> context.getString(StringIds.follow_section_subtitle_single)
                    else -> StringFormatter.fromHtml(
                        context.getString(
                            StringIds.follow_section_subtitle_format,
                            AvatarDrawables.formatCount(position)
                        )
                    )
                }
            }
        )
        section?.let { suggestedSection ->
            followButton.run {
                from = "follow_discovery"
                setSection(suggestedSection)
                // The feed id is set only when the parent and its remote id are both non-null.
                parent?.remoteId?.let { setFeedId(it) }
                // Clicking the follow button calls `onFollow` with this whole view rather than the
                // button.
                setOnClickListener {
                    onFollow?.invoke(this@FollowSectionView)
                }
            }
            // Tapping anywhere else on the row opens the suggested section.
            this.setOnClickListener {
                SectionLauncher.fromSection(suggestedSection).open(context, "follow_discovery")
            }
        }
    }
}
