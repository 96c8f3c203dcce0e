/*
 * Picks a grid or carousel BaseModuleView from the style and forwards each CarouselPage call to
 * it, so the page treats that module view as its item view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.PageEventListener
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

/** A discovery module item: a grid of four tiles or a carousel, as [style] says. */
class DiscoModItemView(context: Context, parent: ViewGroup?, pageEventListener: PageEventListener?, template: SectionPageTemplate?, style: SectionItemStyle) : CarouselPage {
    /**
     * Any style other than GRID gets the carousel, and the choice holds for this holder's whole
     * life.
     */
    private val moduleView: BaseModuleView = if (style == SectionItemStyle.GRID) DiscoveryModuleGrid(context) else DiscoveryModuleCarousel(context)

    init {
        moduleView.sectionViewUsageTracker = pageEventListener
    }

    /**
     * Reads the module's lateinit item, so calling this before a bind with a non-null item throws.
     */
    override fun getItem(): FeedItem = moduleView.item

    override fun getView(): View = moduleView

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // BaseModuleView.bind returns early on a null item, keeping the previous section and item.
        moduleView.bind(previousSection, section, item)
    }
}
