/*
 * Builds each magazine card in code: a vertical LinearLayout holding a media view over a title of
 * at most two lines. Binding fills the card from the item's magazine section, falling back to the
 * item's own title and image. The holder keeps no item, so the click listener is replaced on every
 * bind.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The recommended magazines of a [MagazineCarouselView]: one card per item, its cover image and
 * title; a tap opens the magazine.
 */
class MagazineCarouselAdapter(
    private val section: Section,
    private val items: List<FeedItem>
) : RecyclerView.Adapter<MagazineCarouselAdapter.MagazineCardHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineCardHolder {
        // Sizes are in dp times density: at density 2.0 the card is 320 px wide and the image 400
        // px high.
        val density = parent.resources.displayMetrics.density
        val card = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // RecyclerView.LayoutParams because the card is the RecyclerView's direct child; its
            // height wraps the image plus title.
            layoutParams = RecyclerView.LayoutParams((160 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val image = FLMediaView(parent.context)
        card.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * density).toInt()))
        val title = TextView(parent.context).apply { maxLines = 2 }
        card.addView(title)
        return MagazineCardHolder(card, image, title)
    }

    override fun onBindViewHolder(holder: MagazineCardHolder, position: Int) {
        holder.bind(items[position])
    }

    inner class MagazineCardHolder(
        itemView: LinearLayout,
        private val image: FLMediaView,
        private val title: TextView
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: FeedItem) {
            // When item.section is null, the title and image come from the item itself.
            val magazine = item.section
            title.text = magazine?.title ?: item.title
            ImageLoader.createRequestFactory(itemView.context)
                .fromImage(magazine?.image ?: item.image)
                .intoMediaView(image)
            // Set on every bind so a recycled card opens the magazine it now shows.
            itemView.setOnClickListener {
                // Without the magazine's remote id the tap does nothing, even though the fallback
                // title and image are shown.
                val remoteId = magazine?.remoteid ?: return@setOnClickListener
                // Launches the section from the magazine's title, description, largest image URL
                // and service, passing "pageboxCarousel" to start.
                SectionLauncher.fromSectionInfo(remoteId, magazine.title, magazine.description, magazine.image?.largestAvailableUrl, magazine.service)
                    .start(itemView.context, "pageboxCarousel")
            }
        }
    }
}
