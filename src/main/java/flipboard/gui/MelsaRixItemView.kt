/*
 * Shows one square grid tile: a background image filling the tile, a title and subtitle at the top
 * left, an options icon at the top right and a row of icons at the bottom right. Callers fill it
 * through bindGridItem, which sends magazine tiles to bindMagazine and board tiles to bindSection,
 * or through bindTocSection. Each binder clears the image and resets the texts and icon
 * visibilities, so a reused view keeps nothing from the item it showed before. onMeasure sizes
 * every child against a square whose side is the given width, and onLayout places the children
 * inside the padding.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import app.melsarix.MelsaRixItem
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import dk.StringFormatter

class MelsaRixItemView : MarginViewGroup {

    private val backgroundImageView: FLMediaView by bindView(ViewIds.magazine_grid_item_background)
    val titleTextView: TextView by bindView(ViewIds.magazine_grid_item_title)
    private val subtitleTextView: TextView by bindView(ViewIds.magazine_grid_item_subtitle)
    private val typeIconView: ImageView by bindView(ViewIds.magazine_grid_item_type_icon)
    private val privateIconView: ImageView by bindView(ViewIds.magazine_grid_item_private_icon)
    private val iconsSpacerView: View by bindView(ViewIds.magazine_grid_item_icons_spacer)
    private val optionsIconView: ImageView by bindView(ViewIds.magazine_grid_item_options_icon)

    constructor(context: Context) : super(context) {
        // Inflates the tile layout into this view, so the children that the bindView fields look
        // up by id exist from construction on.
        LayoutInflater.from(getContext()).inflate(LayoutIds.magazine_grid_item, this)
    }

    private fun bindSection(section: TocSection, showOptions: Boolean, size: Int) {
        backgroundImageView.clearImage()
        // The image comes from the current user's own section with the same remoteid, not from the
        // TocSection passed in. If there is no such section, or it has no primary item or image,
        // the request is built from a null image.
        val sectionForSectionId = FlipboardManager.instance.currentUser.findSection(section.remoteid)
        val item = sectionForSectionId?.primaryItem
        val image = item?.availableImage
        ImageLoader.createRequestFactory(context).fromImage(image).resize(size, size).intoMediaView(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = section.title
        // The private icon is shown for every board tile, whatever the input.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(DrawableIds.icon_board)

        optionsIconView.visibility = if (!showOptions) View.GONE else View.VISIBLE
    }

    private fun bindMagazine(magazine: Magazine, showAuthor: Boolean, showOptions: Boolean, size: Int) {
        backgroundImageView.clearImage()
        ImageLoader.createRequestFactory(context).fromImage(magazine.image).resize(size, size).intoMediaView(backgroundImageView)

        // The subtitle and both bottom icons start cleared, and only the showAuthor branch turns
        // them back on.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title
        if (showAuthor) {
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // The contributor icon and the "by author" subtitle appear whenever the author's
            // userid differs from the current user's uid; this includes a magazine with no author
            // while uid is non-null. The subtitle is null when there is no display name.
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.uid) {
                typeIconView.setImageResource(DrawableIds.icon_contributor)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) StringFormatter.format(resources.getString(StringIds.magazine_by_author_format),
                        magazine.author!!.authorDisplayName!!) else null
            }
        }
        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        var right = contentRight
        MarginViewGroup.layoutCentered(backgroundImageView, contentLeft, contentTop, right, contentBottom)
        // layoutFromRight's result is taken off right, so the title laid out next ends where the
        // options icon begins (content 300 wide, icon 40 → title spans 0..260). The subtitle below
        // it still gets the full contentRight.
        right -= MarginViewGroup.layoutFromRight(optionsIconView, right, contentTop, contentBottom,
                Gravity.TOP)
        var top = contentTop
        top += MarginViewGroup.layoutFromTop(titleTextView, top, contentLeft, right, Gravity.START)
        MarginViewGroup.layoutFromTop(subtitleTextView, top, contentLeft, contentRight, Gravity.START)
        // The bottom row restarts at the content edge and runs leftward: spacer first, then the
        // type icon, then the private icon.
        right = contentRight
        right -= MarginViewGroup.layoutFromRight(iconsSpacerView, right, contentTop, contentBottom,
                Gravity.BOTTOM)
        right -= MarginViewGroup.layoutFromRight(typeIconView, right, contentTop, contentBottom,
                Gravity.BOTTOM)
        MarginViewGroup.layoutFromRight(privateIconView, right, contentTop, contentBottom,
                Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs use the incoming width with EXACTLY, so a width of 300 makes the tile 300×300
        // whatever height was offered.
        val squareSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, squareSpec, squareSpec)
        measureChildView(optionsIconView, squareSpec, squareSpec)
        // The options icon must be measured before this call, because its width with margins is
        // reserved from the title's width.
        measureChildWithMargins(titleTextView, squareSpec, MarginViewGroup.getWidthWithMargins(optionsIconView), squareSpec,
                0)
        measureChildView(iconsSpacerView, squareSpec, squareSpec)
        measureChildView(typeIconView, squareSpec, squareSpec)
        measureChildView(privateIconView, squareSpec, squareSpec)

        val iconRowHeight = Math.max(MarginViewGroup.getHeightWithMargins(typeIconView),
                MarginViewGroup.getHeightWithMargins(privateIconView))
        // The subtitle gets the height left after the title and the taller of the two icons, so
        // those three must already be measured.
        measureChildWithMargins(subtitleTextView, squareSpec, 0, squareSpec, MarginViewGroup.getHeightWithMargins(titleTextView) + iconRowHeight)

        super.onMeasure(squareSpec, squareSpec)
    }

    fun bindGridItem(melsaRixItem: MelsaRixItem, showAuthor: Boolean, showOptions: Boolean, imageSize: Int) {
        // A header row changes nothing, so the view keeps whatever it showed before.
        if (melsaRixItem is MelsaRixItem.HeaderRow) {
            // header rows have nothing to bind here
        } else if (melsaRixItem is MelsaRixItem.MagazineTile) {
            bindMagazine(melsaRixItem.magazine, showAuthor, showOptions, imageSize)
        } else if (melsaRixItem is MelsaRixItem.BoardTile) {
            bindSection(melsaRixItem.board, showOptions, imageSize)
        }
    }

    /**
     * Binds a plain section from its own image, with all three icons hidden and no subtitle.
     */
    fun bindTocSection(tocSection: TocSection, imageSize: Int) {
        backgroundImageView.clearImage()
        ImageLoader.createRequestFactory(context).fromImage(tocSection.image).resize(imageSize, imageSize).intoMediaView(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }

}
