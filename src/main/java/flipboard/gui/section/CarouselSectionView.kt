/*
 * Shows one section in the home carousel, with an optional badge and an action button whose icon
 * and click target depend on the kind of section. Call bindSection before the view is used: it
 * wires the button and sets two flags. onPageVisibilityChanged later reads one of these flags to
 * decide whether to show the personalize prompt anchored to the button.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.startup.UserCommsManager
import util.findActivity
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.board.showSectionEditMenu
import flipboard.gui.board.BoardCustomizePresenter
import app.startup.MagazineActions
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import ek.PageLifecycle
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class CarouselSectionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs), PageLifecycle {
    private val badgeView: ImageView
    private val actionButton: FLChameleonImageView
    /**
     * Set by bindSection and read by onPageVisibilityChanged.
     */
    private var showsCover: Boolean = false
    private var hasDynamicFeed: Boolean = false

    init {
        View.inflate(context, LayoutIds.carousel_section_view, this)
        badgeView = findViewById(ViewIds.carousel_badge)
        badgeView.visibility = View.GONE
        actionButton = findViewById(ViewIds.carousel_action)
        actionButton.visibility = View.GONE
    }

    fun bindSection(section: Section, showBadge: Boolean) {
        actionButton.setOnClickListener { v -> onSectionClick(section, this, v) }
        // The button is shown only when this is true, so a section that is not personalized, not
        // dynamic and not followed gets no button at all.
        hasDynamicFeed = section.shouldPersonalize() || section.meta.dynamicFeed || section.isFollowed
        // A board counts only when it has a root. A board without a root shows the overflow icon,
        // but onSectionClick still sends it to the edit menu.
        showsCover = section.isCoverStories || section.isTopic || (section.isBoard && !section.isBoardWithoutRoot)
        if (showsCover) {
            actionButton.setImageResource(DrawableIds.cover_icon)
            actionButton.setBackgroundResource(DrawableIds.cover_icon_background)
        } else {
            actionButton.setImageResource(DrawableIds.overflow_icon)
            actionButton.background = null
        }
        badgeView.visibility = if (showBadge && section.isCoverStories) View.VISIBLE else View.GONE
        actionButton.visibility = if (!hasDynamicFeed) View.GONE else View.VISIBLE
    }

    /**
     * Returns isActive unchanged. When a cover-style section becomes active, it shows the prompt
     * only if the host is a FlipboardActivity.
     */
    override fun onPageVisibilityChanged(isActive: Boolean): Boolean {
        if (isActive && showsCover) {
            (findActivity(this) as? FlipboardActivity)?.let { UserCommsManager.showPersonalizeForYou(it, actionButton) }
        }
        return isActive
    }

    /**
     * Branch order matters: a board without a root must be caught before the general board branch,
     * which would otherwise open the customize screen for it. A magazine the user can't find by
     * its target opens nothing.
     */
    private fun onSectionClick(section: Section, view: CarouselSectionView, anchor: View) {
        if (section.isMagazine) {
            FlipboardManager.instance.currentUser.findMagazineByTarget(section.meta.magazineTarget)?.let {
                MagazineActions.showMagazineMenu(findActivity(view), section, it, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            }
        } else if (section.isBoardWithoutRoot) {
            showSectionEditMenu(findActivity(view), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCoverStories || section.isTopic || section.isBoard) {
            BoardCustomizePresenter.show(findActivity(view), section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else {
            // Only a dynamic feed gets an opt-out menu; any other section does nothing on click.
            section.meta.takeIf { it.dynamicFeed }?.let {
                OverflowMenu(view.context, anchor).apply {
                    addItem(StringIds.opt_out, clickHandler = SectionFollowAction(section))
                    show()
                }
            }
        }
    }
}
