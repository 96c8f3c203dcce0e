/*
 * Shows a flat list of header and item rows in a RecyclerView. Each row's itemType picks the
 * holder: HEADER_ROW_TYPE inflates list_header for a HeaderRow, and ITEM_ROW_TYPE inflates
 * list_item for an ActionRow or SectionItem. Holders rebind on every reuse, setting text,
 * visibility and click listeners afresh so nothing carries over from the previous row. Taps call
 * back into the row's own action lambda or methods.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dk.ColorUtils
import util.resolveColor
import extensions.setOptionalText
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import res.R

/**
 * A sectioned list.
 */
class SectionListAdapter : RecyclerView.Adapter<SectionListAdapter.BaseViewHolder>() {
    /**
     * Read by position in every count, type and bind call; assigning it does not by itself notify
     * the adapter.
     */
    internal var items: List<SectionItemBase> = emptyList()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The row's itemType must be one of the companion constants, or onCreateViewHolder throws
        // for it. For example, an ActionRow passes ITEM_ROW_TYPE and so gets an ItemViewHolder.
        return items[position].itemType
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        return holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            HEADER_ROW_TYPE -> HeaderViewHolder(parent)
            ITEM_ROW_TYPE -> ItemViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * Common base that lets the adapter bind any row without knowing which holder class it has.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: SectionItemBase)
    }

    private class HeaderViewHolder(parent: ViewGroup) :
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {

        private val actionView: TextView = itemView.findViewById(R.id.list_header_action)
        private val titleView: TextView = itemView.findViewById(R.id.list_header_title)

        override fun bind(item: SectionItemBase) {
            // The cast assumes that only HeaderRow items carry HEADER_ROW_TYPE; any other row
            // bound here throws ClassCastException.
            val headerItem = item as HeaderRow
            titleView.text = headerItem.title
            actionView.setOptionalText(headerItem.subtitle)
            actionView.setOnClickListener { onHeaderActionClick(headerItem, it) }
        }

        private fun onHeaderActionClick(item: HeaderRow, @Suppress("UNUSED_PARAMETER") view: View) {
            item.doAction()
        }
    }

    private class ItemViewHolder(parent: ViewGroup) :
        BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {

        private val actionView: ImageView = itemView.findViewById(R.id.list_item_action)
        private val badgeView: AttributionBadgeView = itemView.findViewById(R.id.list_item_icon_badge)
        private val descriptionView: TextView = itemView.findViewById(R.id.list_item_description)
        private val titleView: TextView = itemView.findViewById(R.id.list_item_title)
        private val imageView: ImageView = itemView.findViewById(R.id.list_item_icon)

        override fun bind(item: SectionItemBase) {
            // A HeaderRow leaves the recycled views as they were, and row classes not listed here
            // fall through without binding.
            when (item) {
                is HeaderRow -> return
                is ActionRow -> {
                    imageView.setImageResource(item.iconRes)
                    // The badge and action views are hidden explicitly because a recycled holder
                    // may have shown them for a SectionItem.
                    badgeView.visibility = View.GONE
                    titleView.text = item.actionName
                    descriptionView.setOptionalText(item.description)

                    actionView.visibility = View.GONE
                    itemView.setOnClickListener { onActionRowClick(item, it) }
                }
                is SectionItem -> {
                    val context = itemView.context
                    // The request is built step by step: selected items ask for the original size,
                    // and others keep the default sizing.
                    val request = ImageLoader.createRequestFactory(context)
                        .placeholderResId(item.position)
                        .run {
                            if (item.selected) {
                                resizeToOriginal()
                            } else {
                                this
                            }
                        }

                    // validImage is preferred, and image is used only when validImage is null.
                    if (item.validImage != null) {
                        request.fromValidImage(item.validImage).into(imageView)
                    } else {
                        request.fromImage(item.image).into(imageView)
                    }

                    // The service icon is looked up by the item's description; when there is no
                    // match, the badge is hidden.
                    val serviceIcon = FlipboardManager.instance.getServiceIconUrl(item.description)
                    if (serviceIcon != null) {
                        badgeView.setBadgeUrl(serviceIcon)
                        badgeView.visibility = View.VISIBLE
                    } else {
                        badgeView.visibility = View.GONE
                    }

                    titleView.text = item.title
                    descriptionView.setOptionalText(item.subtitle)

                    itemView.setOnClickListener { onItemRowClick(item, it) }
                    // badgeCount is used as a drawable resource id, with 0 meaning no action icon,
                    // and a nonzero notifyCount is resolved as a color that tints that drawable.
                    // For example, a badgeCount of 0 hides actionView whatever notifyCount is.
                    if (item.badgeCount != 0) {
                        var icon = ContextCompat.getDrawable(itemView.context, item.badgeCount)
                        if (icon != null && item.notifyCount != 0) {
                            val iconColor = itemView.context.resolveColor(item.notifyCount)
                            icon = ColorUtils.tint(icon, iconColor)
                        }

                        actionView.setImageDrawable(icon)
                        actionView.visibility = View.VISIBLE
                    } else {
                        actionView.visibility = View.GONE
                    }
                    // The listener is set even when actionView is hidden; onIconActionClick does
                    // nothing if onAction is null.
                    actionView.setOnClickListener { onIconActionClick(item, it) }
                }
            }
        }

        private fun onActionRowClick(item: ActionRow, @Suppress("UNUSED_PARAMETER") view: View) =
            item.doAction()

        private fun onIconActionClick(item: SectionItem, @Suppress("UNUSED_PARAMETER") view: View) =
            item.onAction?.invoke() ?: Unit

        private fun onItemRowClick(item: SectionItem, @Suppress("UNUSED_PARAMETER") view: View) =
            item.openItem()
    }

    companion object {
        /**
         * These are the values returned by getItemViewType and matched in onCreateViewHolder; row
         * constructors pass them as their itemType.
         */
        internal const val HEADER_ROW_TYPE = 0
        internal const val ITEM_ROW_TYPE = 1
    }
}
