/*
 * Binds the magazine cover header: the caption as title, the kicker as subtitle, an optional cover
 * image, the contributor names and up to four profile metrics. The author line is first filled
 * from the section passed to bind. It is then refreshed from ContributorsLoaded events through a
 * subscription made each time the view is attached. Metrics come from the feed item when they are
 * current; otherwise they are fetched through the activity cache and applied on the main thread.
 * Tapping the author line opens the magazine cover.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.feed.item.SectionCoverItem
import app.messaging.NoOpConsumer
import app.startup.SectionActions
import util.bindToView
import app.startup.joinNames
import util.RxUtils
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class MagazineHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActions
) : BaseItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)
), ActivePageRecyclerViewWrapper.ActivePageItem {

    /**
     * Set by bind and read inside the contributors event filter, so an event that arrives before
     * the first bind throws on this lateinit field.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    private val imageContainer: View = itemView.findViewById(R.id.feed_header_magazine_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(R.id.feed_header_magazine_metric_bar)

    init {
        val context = itemView.context
        metricBar.unselectedTextColor = RxUtils.getThemeColor(context, R.attr.textSecondary)

        authorView.setOnClickListener {
            actionHandler.openMagazineCover()
        }

        // Refresh the author line whenever the contributors of this magazine's section change
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach. Only ContributorsLoaded events whose
                // section remoteId matches the bound cover's sectionId pass, and the names rebuilt
                // from that section replace the author line.
                RxUtils.observeOnMain(Section.eventBus.events().filter {
                    it is Section.SectionEvent.ContributorsLoaded
                            && it.section.remoteId == coverItem.sectionId
                }
                    .map { getContributorsList(it.section, coverItem.legacyItem) })
                    .doOnNext {
                        RxUtils.setTextOrGone(authorView, it.joinNames(itemView.context))
                    }.bindToView(itemView).subscribe(NoOpConsumer())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as MagazineCoverHeaderItem

        coverItem = packageItem.coverItem

        val context = itemView.context

        // The image is shown only when the cover label is off and an image exists; otherwise the
        // whole image container is collapsed.
        if (!packageItem.showCoverLabel && packageItem.image != null) {
            imageContainer.visibility = View.VISIBLE
            val r = ImageLoader.createRequestFactory(context).fromValidImage(packageItem.image).observeIntoView(headerImage)

            // If the image load fails, the article placeholder drawable is shown instead.
            RxUtils.observeOnMain(r.bindToView(itemView)).doOnError {
                headerImage.setImageResource(R.drawable.placeholder_article)
            }.subscribe(NoOpConsumer())
        } else {
            imageContainer.visibility = View.GONE
        }
        titleView.text = packageItem.caption

        RxUtils.setTextOrGone(subtitleView, packageItem.kicker)

        // These names can later be overwritten by the contributors event subscription made on
        // attach.
        val authors = getContributorsList(section, coverItem.legacyItem)
        RxUtils.setTextOrGone(authorView, authors.joinNames(itemView.context))

        val feedItem = coverItem.legacyItem
        val profileMetrics = feedItem.profileMetrics
        // Cached metrics are used only while shouldFetchActivity reports them as current.
        // Otherwise, if there is a social activity id, a one-id fetch runs and the first result's
        // metrics are shown on the main thread. Without an id, nothing is fetched.
        if (profileMetrics != null && !feedItem.shouldFetchActivity(System.currentTimeMillis())) {
            showMetrics(profileMetrics)
        } else {
            feedItem.socialActivityId?.let {
                FlipboardManager.instance.activityCache.fetchActivity(listOf(it)) { result ->
                    result.items.firstOrNull()?.profileMetrics?.let {
                        FlipboardManager.instance.runOnMainThread {
                            showMetrics(it)
                        }
                    }
                }
            }
        }
    }

    private fun showMetrics(metricList: List<Metric>) {
        // Caps the bar at four metrics: a list of 6 shows its first 4, and a list of 2 shows both.
        // The trailing lambda returns false on every call.
        metricBar.setMetrics(metricList.subList(0, minOf(4, metricList.size))) { false }
    }
}
