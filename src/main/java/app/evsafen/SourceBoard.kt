/*
 * Shows the user's sections as a checkable list inside an inflated board view and reports the
 * chosen ones to the caller through sourcesUpdated. The list is built once from the user's
 * sections when the board is created, and then the init block wires up a RecyclerView whose
 * adapter and view holders all read that same list. Tapping a row flips its selected flag, and
 * addSections puts a preselected item at the top; both then report every selected item. The search
 * button passes this board to showSearch, so the caller can later feed sections back through
 * addSections.
 */
package app.evsafen

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.findActivity
import util.setTextOrHide
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindHolderView
import flipboard.model.Image
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SourceBoard(
        private val activity: FlipboardActivity,
        val sourcesUpdated: (List<SourceItem>) -> Unit,
        private val shouldHide: Section.() -> Boolean = { false },
        private val showSearch: (SourceBoard) -> Unit
) {

    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)

    // The user's sections, leaving out cover stories and the ones to hide
    private var sources: List<SourceItem> = FlipboardManager.instance.user.sections
            .filterNot { it.isCoverStories || shouldHide(it) }
            .map {
                val remoteId = it.remoteId
                val title = it.title ?: "Unknown"
                val subtitle = it.authorName
                // Falls back from the primary item's image to topicImage2, then to imageUrl
                // wrapped in a new Image, and stays null if all are missing.
                val image = it.primaryItem?.availableImage ?: it.topicImage2
                ?: it.imageUrl?.let { Image(imageURL = it) }
                // Magazines are marked as not customized, and that later decides whether the image
                // is resized to its original size.
                val isCustomized = !it.isMagazine
                SourceItem(remoteId, title, subtitle, image, isCustomized)
            }

    private val adapter: SourcesAdapter

    // Runs after sources is built, because Kotlin runs property initializers and init blocks in
    // declaration order; adapter has no initializer, so it must be assigned here.
    init {
        val recyclerView = view.findViewById<RecyclerView>(R.id.bag_board_sources_recyclerview)
        adapter = SourcesAdapter(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.findActivity())

        view.findViewById<View>(R.id.bag_board_search).setOnClickListener { showSearch(this) }
    }

    // Maps only the given section, marks it selected and puts it ahead of the current items. The
    // list is replaced rather than changed in place, and the adapter reads the new list through
    // sources.
    fun addSections(section: Section) {
        val sections = listOf(section)
        sources = sections
                .map {
                    val remoteId = it.remoteId
                    val title = it.title ?: "Unknown"
                    val subtitle = it.authorName
                    val image = it.primaryItem?.availableImage ?: it.topicImage2
                    ?: it.imageUrl?.let { Image(imageURL = it) }
                    val isCustomized = !it.isMagazine
                    SourceItem(remoteId, title, subtitle, image, isCustomized, true)
                } + sources
        // Every position shifts by one, so the whole list is refreshed.
        adapter.notifyDataSetChanged()
        // Reports the selection straight away, so the caller sees the added section as chosen.
        sourcesUpdated(sources.filter { it.selected })
    }

    inner class SourcesAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun getItemCount(): Int = sources.size

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }
    }

    inner class SourceViewHolder(
            private val activity: FlipboardActivity,
            parent: ViewGroup
    ) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_source_item, parent, false)) {

        val imageView by bindHolderView<FLMediaView>(R.id.bag_board_source_item_image)
        val titleView by bindHolderView<FLTextView>(R.id.bag_board_source_item_title)
        private val subtitleView by bindHolderView<FLTextView>(R.id.bag_board_source_item_subtitle)

        private val checkMarkView by bindHolderView<View>(R.id.bag_board_source_item_check)

        /**
         * Stays null until bind runs, so a tap on an unbound holder does nothing.
         */
        private var item: SourceItem? = null

        init {
            itemView.setOnClickListener {
                item?.also {
                    it.selected = !it.selected
                    // Updates the check mark directly rather than rebinding the row.
                    checkMarkView.visibility = if (it.selected) View.VISIBLE else View.INVISIBLE
                    // Reports all selected items on every toggle, not only the one that changed.
                    sourcesUpdated(sources.filter { it.selected })
                }
            }
        }

        fun bind(item: SourceItem?) {
            this.item = item
            item ?: return

            val requestFactory = ImageLoader.createRequestFactory(activity)

            // Without an image, loads the default magazine image from the config, with a
            // placeholder color shown while it loads.
            val request =
                    item.image?.let {
                        requestFactory.fromImage(it)
                    } ?: run {
                        requestFactory.fromUrl(ConfigManager.config.defaultMagazineImageURLString)
                                .placeholderResId(R.color.placeholder)
                    }
            // This holds only for sections that are not magazines.
            if (item.isCustomized) {
                request.resizeToOriginal()
            }
            request.intoMediaView(imageView)

            titleView.text = item.title
            setTextOrHide(subtitleView, item.subtitle)
            // Set on every bind because holders are recycled and would otherwise keep the check
            // state of an earlier row.
            checkMarkView.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
        }

    }

}
