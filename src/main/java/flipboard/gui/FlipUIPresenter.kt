/*
 * Builds the list a user picks from when flipping content into a magazine, and exposes it as a
 * RecyclerView from getRecyclerView. The constructor fills one list with a header, a
 * create-magazine row and the user's magazines, leaving out any whose remoteid equals sourceURL;
 * if none are left, a second header and three suggested magazines follow. A request for the user's
 * communities then runs in the background, and any results are appended to that same list as a
 * header plus one row each. Each row kind carries a view type number that FlipUIAdapter maps to a
 * view holder, and tapping a magazine row ends in the flipInTo callback.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.ColorUtils
import util.resolveColor
import io.reactivex.rxjava3.schedulers.Schedulers
import flipboard.activities.BaseActivity
import util.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import flipboard.gui.board.GalleNexHelper
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.UpdateAndRatePrompts
import flipboard.util.ImageLoader
import app.messaging.NoOpConsumer
import java.util.Locale
import util.bindToView
import util.findActivity
import res.ColorIds
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

class FlipUIPresenter(
    private val activity: FlipboardActivity,
    sourceURL: String?,
    private val flipInTo: (magazine: Magazine) -> Unit,
) {
    /**
     * Each subclass fixes its viewType, and onCreateViewHolder must map the same number to the
     * matching holder, because onBindViewHolder casts the item to the type its holder expects; a
     * mismatch throws ClassCastException.
     */
    private sealed class FlipUIItem(val viewType: Int) {
        class MagazineCreateItem(val remoteId: String?) : FlipUIItem(1)
        class HeaderItem(val title: String) : FlipUIItem(0)
        class MagazineItem(val magazine: Magazine) : FlipUIItem(3)
        class SuggestedMagazineCreateItem(
            val titleRes: Int,
            val descriptionRes: Int,
            val magazineVisibility: MagazineVisibility,
            val remoteId: String?
        ) : FlipUIItem(2)
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.flip_ui_header, parent, false)) {
        private val headerTextView: TextView by bindHolderView(ViewIds.flip_ui_header_text)

        fun bind(headerItem: FlipUIItem.HeaderItem) {
            headerTextView.text = headerItem.title
        }
    }

    /**
     * The icon, title and description are the same for every create row, so they are set once in
     * init rather than in bind.
     */
    private class GalleNexViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindHolderView(ViewIds.flip_ui_item_title)
        private val descriptionTextView: TextView by bindHolderView(ViewIds.flip_ui_item_description)
        private val imageView: ImageView by bindHolderView(ViewIds.flip_ui_item_image)

        private var remoteId: String? = null

        init {
            val context = itemView.findActivity()
            imageView.setImageDrawable(ContextCompat.getDrawable(context, DrawableIds.create_magazine_icon))
            imageView.setColorFilter(ColorUtils.getColor(context, ColorIds.create_magazine_icon_tint))
            imageView.setBackgroundResource(DrawableIds.create_magazine_icon_background)

            titleTextView.text = context.getString(StringIds.create_magazine_title)
            descriptionTextView.text = context.getString(StringIds.create_magazine_description)

            itemView.setOnClickListener {
                onGalleNexClick(context, this, it)
            }
        }

        /**
         * The title and visibility arguments are left out here, unlike openSuggestedMagazine, so
         * no name or visibility is filled in ahead of time.
         */
        private fun onGalleNexClick(
            context: FlipboardActivity,
            holder: GalleNexViewHolder,
            view: View
        ) {
            GalleNexHelper.openGalleNex(context, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732)
        }

        fun bind(magazineCreateItem: FlipUIItem.MagazineCreateItem) {
            remoteId = magazineCreateItem.remoteId
        }
    }

    /**
     * A suggested row hides its description and draws its image from the background resource it is
     * given.
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindHolderView(ViewIds.flip_ui_item_title)
        private val descriptionTextView: TextView by bindHolderView(ViewIds.flip_ui_item_description)
        private val imageView: ImageView by bindHolderView(ViewIds.flip_ui_item_image)

        private var title: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var remoteId: String? = null

        init {
            descriptionTextView.visibility = View.GONE

            itemView.setOnClickListener {
                openSuggestedMagazine(this, it)
            }
        }

        /**
         * Reads title and magazineVisibility as bind last set them, so a recycled holder opens the
         * suggestion it is showing now.
         */
        private fun openSuggestedMagazine(
            holder: SuggestedMagazineViewHolder,
            view: View
        ) {
            val context = itemView.findActivity()
            GalleNexHelper.openGalleNex(context, CreateCustomMagazineActivity.MagazineType.Magazine, false, "flip_ui", 2732, title = holder.title, visibility = holder.magazineVisibility)
        }

        fun bind(suggestedMagazineCreateItem: FlipUIItem.SuggestedMagazineCreateItem) {
            // descriptionRes holds the background resource; the presenter's init passes the
            // ColorIds background values in this slot.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.descriptionRes)
            title = itemView.context.getString(suggestedMagazineCreateItem.titleRes)
            titleTextView.text = title

            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility

            remoteId = suggestedMagazineCreateItem.remoteId
        }
    }

    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (magazine: Magazine) -> Unit) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.flip_ui_item, parent, false)) {
        private val titleTextView: TextView by bindHolderView(ViewIds.flip_ui_item_title)
        private val descriptionTextView: TextView by bindHolderView(ViewIds.flip_ui_item_description)
        private val backgroundImageView: ImageView by bindHolderView(ViewIds.flip_ui_item_image)
        fun bind(flipUIItem: FlipUIItem.MagazineItem) {
            val context = itemView.findActivity()
            val magazine = flipUIItem.magazine

            titleTextView.text = magazine.title
            // The visibility value is shown as text through toString, in place of a description.
            descriptionTextView.text = magazine.magazineVisibility.toString()
            backgroundImageView.setBackgroundColor(context.resolveColor(ColorIds.magazine_image_background))

            ImageLoader.createRequestFactory(context).fromImage(magazine.image).into(backgroundImageView)

            // The listener is set again on each bind, replacing the last one, so a recycled holder
            // flips into its current magazine and not an earlier one.
            itemView.setOnClickListener {
                onMagazineClick(magazine, context, this, it)
            }
        }

        /**
         * Community feeds need checks first. A user whose profile is not public gets the
         * make-public dialog. A user whose flipboard account exists but has no confirmed email
         * gets the confirm-email dialog. Either dialog returns without flipping. If there is no
         * flipboard account, only the public-profile check applies. Other feed types go straight
         * to flipInTo.
         */
        private fun onMagazineClick(magazine: Magazine, context: FlipboardActivity, holder: MagazineViewHolder, view: View) {
            if (magazine.feedType == "community") {
                val u = FlipboardManager.instance.user
                val service = u.findAccount("flipboard")?.user
                if (!u.isProfilePublic) {
                    UpdateAndRatePrompts.showMakeProfilePublicDialog(context as FlipboardActivity, "flip")
                    return
                } else if (service != null && !service.confirmedEmail) {
                    UpdateAndRatePrompts.showConfirmEmailDialog(context as FlipboardActivity, magazine.remoteid, magazine.title, service.email, "flip", "flip_ui")
                    return
                }
            }
            holder.flipInTo(magazine)
        }
    }

    /**
     * An inner class, so it reads the presenter's current items and flipInTo directly.
     */
    inner class FlipUIAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bind(items[position] as FlipUIItem.HeaderItem)
                is GalleNexViewHolder -> holder.bind(items[position] as FlipUIItem.MagazineCreateItem)
                is SuggestedMagazineViewHolder -> holder.bind(items[position] as FlipUIItem.SuggestedMagazineCreateItem)
                is MagazineViewHolder -> holder.bind(items[position] as FlipUIItem.MagazineItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> GalleNexViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                3 -> MagazineViewHolder(parent, flipInTo)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }
    }

    /**
     * Properties are set up in the order they are declared, so adapter must come before
     * recyclerView, which attaches it, and both are set before init runs.
     */
    private val adapter = FlipUIAdapter()

    /**
     * After init this refers to the same ArrayList as initialItems, which the community callback
     * later grows in place.
     */
    private var items = emptyList<FlipUIItem>()

    private val recyclerView: RecyclerView = run {
        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.findActivity(), LinearLayout.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView
    }

    fun getRecyclerView(): RecyclerView {
        return recyclerView
    }

    init {
        val initialItems: ArrayList<FlipUIItem> = run {
            val items = ArrayList<FlipUIItem>()
            val myMagazines = activity.resources.getString(StringIds.magazines)
            items.add(FlipUIItem.HeaderItem(myMagazines))

            items.add(FlipUIItem.MagazineCreateItem(sourceURL))
            // Example: if sourceURL matches the remoteid of the user's only magazine, the filter
            // leaves an empty list, so the suggestions below are shown.
            val magazines = FlipboardManager.instance.user.allMagazines.filterNot { it.remoteid == sourceURL }
            items.addAll(magazines.map { FlipUIItem.MagazineItem(it) })
            // The suggestions depend only on the magazines left after filtering. They are not
            // removed if communities arrive later.
            if (magazines.isEmpty()) {
                val shareFlips = activity.getString(StringIds.suggested_magazines_to_make)
                items.add(FlipUIItem.HeaderItem(shareFlips))

                // All three suggestions are public and carry sourceURL, which becomes the remoteId
                // of each suggested item.
                items.add(FlipUIItem.SuggestedMagazineCreateItem(StringIds.first_suggested_magazine_title, ColorIds.first_suggested_magazine_background, MagazineVisibility.publicMagazine, sourceURL))
                items.add(FlipUIItem.SuggestedMagazineCreateItem(StringIds.second_suggested_magazine_title, ColorIds.second_suggested_magazine_background, MagazineVisibility.publicMagazine, sourceURL))
                items.add(FlipUIItem.SuggestedMagazineCreateItem(StringIds.third_suggested_magazine_title, ColorIds.third_suggested_magazine_background, MagazineVisibility.publicMagazine, sourceURL))
            }
            items
        }

        items = initialItems
        // The adapter already holds the RecyclerView, so the first list is shown at once, without
        // waiting for the community request.
        adapter.notifyDataSetChanged()

        // Communities are appended to the same list once they are loaded
        FlipboardManager.instance.flapClient.api
            .getCommunityMembersByOwner(FlipboardManager.instance.user.uid)
            .subscribeOn(Schedulers.io())
            .bindToView(recyclerView).observeOnMain()
            .doOnNext {
                // The same sourceURL filter as for magazines, so the source community is not
                // offered either; a null communities field gives null here.
                val filteredCommunities = it.communities?.filterNot { magazine -> magazine.remoteid == sourceURL }
                // Null or empty results add nothing, so no empty communities header is shown.
                if (!filteredCommunities.isNullOrEmpty()) {
                    // The header text is upper-cased with the device's default locale.
                    val communities = FlipUIItem.HeaderItem(activity.resources.getString(StringIds.profile_metric_groups_plural).uppercase(Locale.getDefault()))
                    // Because initialItems is the same list that items refers to, the rows are
                    // appended after everything built earlier, and the adapter is told to redraw
                    // the whole list.
                    initialItems.add(communities)
                    initialItems.addAll(filteredCommunities.map { FlipUIItem.MagazineItem(it) })
                    items = initialItems
                    adapter.notifyDataSetChanged()
                }
            }.subscribe(NoOpConsumer<CommunityListResult>())
    }
}
