package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import util.getColorCompat
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.R
import app.startup.PressScaleHelper
import app.startup.prefixWithColoredHash

/**
 * Shows a single topic tag attached to a feed item. This view has a toggled state, defined by [isSelected].
 * When [isSelected] is true, it will show 'selected' background. When tapped, it will call [SectionLauncher]
 * for the passed in topic.
 */
class TopicTagView(context: Context, attrs: AttributeSet) : FLTextView(context, attrs, 0) {
    /* Text size in sp */
    private val textSize = 12f
    private val touchScaler = PressScaleHelper(this, .95f, 100)
    /**
     * Selection is tracked here rather than in View. setSelected never calls super, so selector
     * drawables keyed on state_selected do not change. Colors come only from applyColors.
     */
    private var inverted = false
    private var selected = false
    private var selectedBackgroundRes = R.drawable.topic_tag_selected_background
    private var unselectedBackgroundRes = R.drawable.topic_tag_unselected_background
    private var invertedBackgroundRes = R.drawable.topic_tag_inverted_background
    private var unselectedTextColorRes = R.color.topic_tag_unselected_text

    /**
     * Enabled touch effects that scale the view down on press
     */
    var touchScalingEnabled = false

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = .05f
        typeface = FlipboardManager.instance.normalBoldTypeface
        // Runs after the resource fields above are initialized. inverted and selected are still
        // false, so the unselected colors are applied.
        loadAttributes(attrs, 0)
    }

    private fun loadAttributes(attributeSet: AttributeSet, defStyle: Int) {
        context.theme.obtainStyledAttributes(attributeSet, R.styleable.TopicTagView, defStyle, 0).apply {
            // Apply textSize first, so we can potentially override expected textSize if topic_tag_text_size is defined.
            val scaledTextSize = getDimensionPixelSize(R.styleable.TopicTagView_topic_tag_text_size, -1)
            // -1 means the attribute is absent. The default is 12sp.
            if (scaledTextSize == -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            } else {
                setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_PX, scaledTextSize)
            }

            // Take each resource id separately, allows for mixing of default and custom
            selectedBackgroundRes = getResourceId(R.styleable.TopicTagView_topic_tag_selected_background, selectedBackgroundRes)
            // Each attribute falls back to its own default, so a layout may override just one of
            // them.
            unselectedBackgroundRes = getResourceId(R.styleable.TopicTagView_topic_tag_unselected_background, unselectedBackgroundRes)
            invertedBackgroundRes = getResourceId(R.styleable.TopicTagView_topic_tag_inverted_background, invertedBackgroundRes)
            unselectedTextColorRes = getResourceId(R.styleable.TopicTagView_topic_tag_unselected_text_color, unselectedTextColorRes)

            // This is when we apply the attributes from the xml.
            applyColors(inverted, selected)

            // The TypedArray must not be read after this.
            recycle()
        }
    }

    private fun applyColors(isInverted: Boolean, isSelected: Boolean) {
        // Selected takes priority over inverted. When both are true, the selected background is
        // shown.
        val (textColor, backgroundRes) = when {
            isSelected -> R.color.topic_tag_selected_text to selectedBackgroundRes
            isInverted -> R.color.topic_tag_selected_text to invertedBackgroundRes
            else -> unselectedTextColorRes to unselectedBackgroundRes
        }
        setTextColor(context.getColorCompat(textColor))
        setBackgroundResource(backgroundRes)
    }

    override fun isSelected(): Boolean = selected

    override fun setSelected(selected: Boolean) {
        // Unchanged state skips re-resolving the color and background.
        if (this.selected != selected) {
            this.selected = selected
            applyColors(inverted, selected)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            touchScaler.handleTouch(event)
        }
        // The event still reaches the superclass, so clicks fire whether or not scaling is
        // enabled.
        return super.onTouchEvent(event)
    }

    fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            applyColors(inverted, selected)
        }
    }

    fun setTopicText(topicDisplayName: String) {
        // Convert the topic display name to all uppercase letters
        val displayName = topicDisplayName.uppercase(textLocale)
        text = displayName.prefixWithColoredHash()
    }

    fun bind(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        setOnClickListener {
            // section may be null. The item's ad is passed along with the link.
            SectionLauncher.Factory.fromFeedLinkWithAd(topicSectionLink, item.flintAd, section)
                    .start(context, "topic_tag")
        }
    }

}
