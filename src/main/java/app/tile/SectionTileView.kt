/*
 * Square tile view that shows a Section's title, cover image, type icon and loading spinner, and
 * on hover a panel of item titles. Setting section binds it at once. Attaching to a window rebinds
 * it and follows the section's state events: a fetch ending or failing rebinds, and a refresh
 * shows the spinner. Hover enter and exit flip isHovered, which drives onHoverChanged to inflate a
 * HoverPanel from a stub on first need, collect up to three titles and show them over a tint taken
 * from the image's dominant color. The panel is never shown while the subtitle is visible, and it
 * is hidden on detach.
 */
package app.tile

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.R

import util.getColor
import util.getDrawable
import util.observeOnMain

import app.messaging.NoOpConsumer
import app.messaging.NoOpObserver
import app.messaging.ListCollector

import util.bindToView
import app.startup.isThanksSection
import app.startup.prefixWithColoredHash

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.AvatarDrawables
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class SectionTileView(context: Context) : ConstraintLayout(context) {
    private val titleTextView: TextView by bindView(R.id.tile_title)
    val imageView: FLMediaView by bindView(R.id.tile_image)
    private val subtitleTextView: TextView by bindView(R.id.tile_attribution)
    private val gradientOverlayView: View by bindView(R.id.tile_gradient_overlay_view)
    private val iconView: ImageView by bindView(R.id.section_tile_icon)
    private val spinnerView: ProgressBar by bindView(R.id.tile_spinner)
    private val typeIconView: ImageView by bindView(R.id.tile_type_icon)
    private val hoverViewsStub: ViewStub by bindView(R.id.tile_hover_views)

    /**
     * Stays null until a hover first needs the panel, then is reused, so detach and hover exit act
     * only once it exists.
     */
    private var hoverPanel : HoverPanel? = null

    init {
        // Inflates section_tile with this view as the root, so the bound child views are looked up
        // inside it.
        LayoutInflater.from(context).inflate(R.layout.section_tile, this)
    }

    /**
     * A non-null section is bound at once, and the spinner shows if it is fetching; assigning null
     * leaves the views showing the previous section.
     */
    var section: Section? = null
        set(value) {
            field = value
            value?.let { section ->
                bindSection(section)
                updateLoadingState(section.isFetching)
            }
        }

    /**
     * Read by bindSection on every non-sign-in bind and passed to image requests as their
     * placeholder, so set it before assigning section.
     */
    var placeholderResId: Int = 0

    /**
     * Events arrive on the main thread: FetchEnded or FetchFailed clears the spinner and rebinds,
     * and ItemsRefreshed shows the spinner. The spinner is then cleared and the section rebound,
     * which overrides any spinner the setter showed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let { section ->
            section.stateEvents.share().observeOnMain().doOnNext { event ->
                when(event) {
                    is Section.SectionItemEvent.FetchEnded, is Section.SectionItemEvent.FetchFailed -> {
                        updateLoadingState(false)
                        bindSection(section)
                    }
                    is Section.SectionItemEvent.ItemsRefreshed -> updateLoadingState(true)
                }
            }.bindToView(this).subscribe(NoOpConsumer())
            updateLoadingState(false)
            bindSection(section)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides at once instead of fading, so a reattached tile starts without a visible panel.
        hoverPanel?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            section?.let { section ->
                if (subtitleTextView.visibility != View.VISIBLE) {
                    val panel = hoverPanel ?: run {
                        val panel = HoverPanel(hoverViewsStub.inflate())
                        hoverPanel = panel
                        panel
                    }
                    // Flattens the section's existing items, maps each to its title, drops blank
                    // ones and keeps no more than there are title views, which is three.
                    section.existingItemsObservable.flatMapIterable(ListCollector())
                            .map(TitleExtractor)
                            .filter(NonBlankFilter)
                            .take(panel.titleViews.size.toLong())
                            .toList()
                            .doOnSuccess { titles ->
                                if (subtitleTextView.visibility == View.VISIBLE) {
                                    panel.hide()
                                } else if (isHovered && section == this.section) {
                                    val primaryItem = section.primaryItem
                                    // Each channel is capped at 128 and alpha is fixed at 150; for
                                    // example a dominant color of 0xFF3366CC gives argb(150, 51,
                                    // 102, 128). Without an image or dominant colors the panel
                                    // falls back to the black color resource.
                                    val unclampedColor = primaryItem
                                            ?.availableImage
                                            ?.dominantColors
                                            ?.getOrNull(0)
                                    // Darkened, translucent version of the image's dominant color
                                    val color = unclampedColor?.let { color ->
                                        Color.argb(
                                                150,
                                                (color shr 16 and 0xFF).coerceAtMost(128),
                                                (color shr 8 and 0xFF).coerceAtMost(128),
                                                (color and 0xFF).coerceAtMost(128)
                                        )
                                    } ?: getColor(context, R.color.black)

                                    panel.show(titles, color)
                                }
                            }
                            .subscribeWith(NoOpObserver())
                }
            }
        } else {
            // Fading changes only alpha, so the panel stays VISIBLE at zero alpha until the next
            // show or hide.
            hoverPanel?.fadeOut()
        }
    }

    /**
     * Hover enter and exit are consumed here and only set isHovered, which calls onHoverChanged
     * when the state changes; other hover actions use the default handling.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when(event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                true
            }
            else -> super.onHoverEvent(event)
        }
    }

    // Tiles are square: the height always follows the measured width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
                widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY)
        )
    }

    private fun updateLoadingState(loading: Boolean) {
        // Showing the spinner also hides the type icon. Clearing it leaves the icon unchanged, so
        // callers rebind afterwards to restore it.
        spinnerView.visibility = if (loading) View.VISIBLE else View.GONE
        if (loading) {
            typeIconView.visibility = View.GONE
        }
    }

    private fun bindSection(section: Section) {
        // Clears the previous image first, since the same view is rebound on every attach and
        // fetch event.
        imageView.clearImage()
        val sectionIdentifier = section.remoteId
        // Topic titles get a colored hash prefix; a null title stays null.
        titleTextView.text = section.title.let { title -> if (section.isTopic) title?.prefixWithColoredHash() else title }
        if (section.isThanksSection()) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(getDrawable(context, R.drawable.le_heart))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }

        var iconResId : Int? = null

        // Video takes precedence over topic. A video section gets the untinted video icon, a topic
        // the flip icon tinted with the hashtag color, and any other section no type icon.
        if (section.meta.videoIcon) {
            typeIconView.imageTintList = null
            iconResId = R.drawable.view_item_type_video
        } else if (section.isTopic) {
            val context = typeIconView.context
            typeIconView.imageTintList = ColorStateList.valueOf(getColor(context, R.color.hashtag_color))
            iconResId = R.drawable.flip_white_at_24x24
        }

        iconResId?.let { typeIconView.setImageResource(it) }
        typeIconView.visibility = if(iconResId != null) View.VISIBLE else View.GONE

        val flipboardManager = FlipboardManager.instance
        // The sign-in tile is for a section with a config service that the current user has not
        // added. It shows a background color, the service's sign-in text or the generic sign-in
        // string, and no image. The tile color is parsed after a '#' is prepended, so "336699"
        // becomes "#336699", and gray_panel is used when it is missing.
        if (flipboardManager.hasConfigService(sectionIdentifier) && !flipboardManager.currentUser.containsSection(sectionIdentifier)) {
            gradientOverlayView.visibility = View.VISIBLE
            val service = flipboardManager.getConfigService(section.remoteId)
            setBackgroundColor(service.tocServiceTileColor?.let { Color.parseColor("#$it") } ?: getColor(context, R.color.gray_panel))
            subtitleTextView.text = service.tocSignInText() ?: context.getString(R.string.sign_in)
            subtitleTextView.visibility = View.VISIBLE
        } else {
            gradientOverlayView.visibility = View.INVISIBLE
            // Clears any background left over from an earlier sign-in bind of this view.
            background = null
            subtitleTextView.text = null
            subtitleTextView.visibility = View.GONE

            val placeholderDrawable = getDrawable(context, placeholderResId)
            val primaryItem = section.primaryItem
            // The placeholder shows right away and stays up when there is neither a briefing URL
            // nor a primary item.
            imageView.setDrawable(placeholderDrawable)

            val briefingSectionImageUrl = section.meta.briefingSectionImageUrl
            // A briefing image URL wins over the primary item's image when the user shows briefing
            // images. In both cases the gradient overlay appears only after the request emits.
            if (flipboardManager.currentUser.showsBriefingImages() && briefingSectionImageUrl != null) {
                ImageLoader.createRequestFactory(context)
                        .placeholder(placeholderDrawable)
                        .fromUrl(briefingSectionImageUrl)
                        .observeIntoView(imageView)
                        .bindToView(this)
                        .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                        .subscribe(NoOpConsumer())
            } else if (primaryItem != null) {
                val primaryImage = primaryItem.availableImage
                if (primaryImage != null) {
                    ImageLoader.createRequestFactory(context)
                            .placeholder(placeholderDrawable)
                            .fromImage(primaryImage)
                            .observeIntoView(imageView)
                            .bindToView(this)
                            .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                            .subscribe(NoOpConsumer())
                } else {
                    // An item without an image shows its title as the subtitle instead, which also
                    // keeps the hover panel from appearing.
                    subtitleTextView.text = AvatarDrawables.getItemTitle(primaryItem)
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Wraps the inflated hover view and its three title views. show fills them and fades in over
     * 200 ms, fadeOut fades to transparent, and hide removes the panel at once.
     */
    private class HoverPanel(private val hoverView: View) {
        val titleViews = arrayOf(
            hoverView.findViewById<FLStaticTextView>(R.id.hover_title_view_one),
            hoverView.findViewById<FLStaticTextView>(R.id.hover_title_view_two),
            hoverView.findViewById<FLStaticTextView>(R.id.hover_title_view_three)
        )

        fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }

        fun show(titles: List<String>, color: Int) {
            val titleCount = titles.size
            // Views past the title count are hidden; with two titles, the third view becomes GONE.
            titleViews.forEachIndexed { index, titleView ->
                if (index < titleCount) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[index]
                } else {
                    titleView.visibility = View.GONE
                }
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f).setDuration(200).withLayer().start()
        }

        /**
         * Resetting alpha to 0 makes the next show fade in from fully transparent.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }
    }
}
