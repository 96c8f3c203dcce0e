/*
 * Builds a button from an inflated icon, a text view and a loading group, and switches between
 * content and loading states. applyAttributes reads XML attributes into fields and child layout
 * params, then builds the background. The background drawable is kept in backgroundDrawable and
 * re-tinted through updateBackground whenever it or its tint changes. onMeasure and onLayout place
 * the icon either beside centered text or together with the text as one centered block. The
 * measured size follows the loading group instead while that group is visible.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import dk.ColorUtils
import util.RxUtils
import flipboard.service.FlipboardManager
import res.ColorIds
import res.LayoutIds
import res.StyleableIds
import res.ViewIds

class IconButton(context: Context, attrs: AttributeSet) : MarginViewGroup(context, attrs) {

    private val iconImageView by bindView<ImageView>(ViewIds.icon_button_icon)
    private val textView by bindView<TextView>(ViewIds.icon_button_text)
    private val loadingViewGroup by bindView<View>(ViewIds.icon_button_loading_group)
    private val loadingIndicatorView by bindView<ProgressBar>(ViewIds.icon_button_loading_indicator)
    private val loadingTextView by bindView<TextView>(ViewIds.icon_button_loading_text)

    private var backgroundDrawable: Drawable? = null
    private var backgroundTintColor = 0
    private var iconTintColor = 0
    private var centerIconAndTextTogether = false
    /**
     * The defaultTint color is used unless the tintColor attribute overrides it.
     */
    private var tintColor: Int = RxUtils.colorOf(context, ColorIds.defaultTint)

    init {
        LayoutInflater.from(context).inflate(LayoutIds.icon_button, this)
        // The indicator starts with the loadingIndicator color. The setTextColor call inside
        // applyAttributes then replaces that filter with the text color.
        loadingIndicatorView.indeterminateDrawable.setColorFilter(RxUtils.colorOf(context, ColorIds.loadingIndicator), PorterDuff.Mode.SRC_IN)
        applyAttributes(attrs)
    }

    /**
     * The view's actual background is always derived from backgroundDrawable. A background tint of
     * 0 means no tint, and tintColor is applied on top in every case.
     */
    private fun updateBackground() {
        val localBackground = backgroundDrawable

        if (localBackground == null) {
            super.setBackground(null)
            return
        }

        // Apply the background tint if there is one, then the tint color on top.
        val withTint = if (backgroundTintColor != 0) {
            ColorUtils.withTint(localBackground, backgroundTintColor)
        } else localBackground

        super.setBackground(ColorUtils.tintHelper.applyTint(withTint, tintColor))
    }


    private fun applyAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, StyleableIds.IconButton, 0, 0)

        backgroundTintColor = typedArray.getColor(StyleableIds.IconButton_backgroundTint, backgroundTintColor)
        iconTintColor = typedArray.getColor(StyleableIds.IconButton_iconTint, iconTintColor)
        // All three tint colors are read before setIcon and updateBackground run below, because
        // both methods use them.
        tintColor = typedArray.getColor(StyleableIds.IconButton_tintColor, tintColor)

        centerIconAndTextTogether = typedArray.getBoolean(StyleableIds.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)

        // noOuterMargins zeroes the icon's left margin and the text's right margin, leaving only
        // padding at the outer edges.
        if (typedArray.getBoolean(StyleableIds.IconButton_noOuterMargins, false)) {
            val iconParams = iconImageView.layoutParams as MarginLayoutParams
            iconParams.leftMargin = 0
            iconImageView.layoutParams = iconParams

            val textParams = textView.layoutParams as MarginLayoutParams
            textParams.rightMargin = 0
            textView.layoutParams = textParams
        }

        run {
            val iconParams = iconImageView.layoutParams as MarginLayoutParams
            iconParams.rightMargin = typedArray.getDimensionPixelSize(StyleableIds.IconButton_iconMarginRight, iconParams.rightMargin)
            iconParams.width = typedArray.getDimensionPixelSize(StyleableIds.IconButton_iconWidth, iconParams.width)
            iconParams.height = typedArray.getDimensionPixelSize(StyleableIds.IconButton_iconHeight, iconParams.height)
            iconImageView.layoutParams = iconParams
        }

        textView.isAllCaps = typedArray.getBoolean(StyleableIds.IconButton_allCaps, false)

        // setIcon also hides the icon view when the attribute is missing.
        setIcon(typedArray.getDrawable(StyleableIds.IconButton_icon))
        textView.text = typedArray.getString(StyleableIds.IconButton_text)

        // In layout editor preview the default typeface is kept, so FlipboardManager.instance is
        // never reached there.
        if (!isInEditMode) {
            val typefaceName = typedArray.getString(StyleableIds.IconButton_fontweight) ?: "normal"
            textView.typeface = FlipboardManager.instance.getTypefaceByName(typefaceName)
        }
        setTextColor(typedArray.getColor(StyleableIds.IconButton_textColor, textView.currentTextColor))

        val textSize = typedArray.getDimension(StyleableIds.IconButton_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The indicator is sized as a square matching the text size, for example 14px text gives a
        // 14x14 indicator.
        loadingIndicatorView.layoutParams.width = textSize.toInt()
        loadingIndicatorView.layoutParams.height = textSize.toInt()

        typedArray.recycle()


        updateBackground()

    }

    override fun getBackground(): Drawable? {
        // Returns the untinted drawable as set, not the tinted one actually drawn.
        return backgroundDrawable
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom

        val helper = MarginViewGroup
        if (centerIconAndTextTogether) {
            // The icon and text widths, margins included, are centered as one block. For example,
            // 200px of space with a 40px icon and 100px text starts the icon at (200-140)/2=30.
            // The text then starts after the offset that layoutFromLeft returns for the icon.
            val width = (right - left - (helper.getWidthWithMargins(iconImageView) + helper.getWidthWithMargins(textView))) / 2 + left
            val textWidth = width + helper.layoutFromLeft(iconImageView, width, top, bottom, Gravity.CENTER_VERTICAL)
            helper.layoutFromLeft(textView, textWidth, top, bottom, Gravity.CENTER_VERTICAL)
        } else {
            helper.layoutFromLeft(iconImageView, left, top, bottom, Gravity.CENTER_VERTICAL)
            // Otherwise the icon sits at the left edge and the text is centered across the full
            // width.
            helper.layoutCentered(textView, left, top, right, bottom)
        }

        // The loading group is always centered over the whole content area, whether or not it is
        // visible.
        MarginViewGroup.layoutCentered(loadingViewGroup, left, top, right, bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithMargins(iconImageView, widthMeasureSpec, heightMeasureSpec)

        val helper = MarginViewGroup
        var leftWidth = helper.getWidthWithMargins(iconImageView)
        if (!centerIconAndTextTogether) {
            // When the text is centered across the full width, the icon's width is reserved on
            // both sides. A 40px icon reserves 80px, so centered text cannot overlap the icon.
            leftWidth = 2 * leftWidth
        }
        measureChildWithMargins(textView, widthMeasureSpec, leftWidth, heightMeasureSpec, 0)

        measureChildWithMargins(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // While loading, only the loading group's size counts, so the button can shrink or grow
        // when switching states.
        val measureWidth = if (loadingViewGroup.visibility == View.VISIBLE) {
            helper.getWidthWithMargins(loadingViewGroup)
        } else {
            leftWidth + helper.getWidthWithMargins(textView)
        }
        val width = measureWidth + paddingLeft + paddingRight

        val measureHeight = if (loadingViewGroup.visibility == View.VISIBLE) {
            helper.getHeightWithMargins(loadingViewGroup)
        } else {
            Math.max(helper.getHeightWithMargins(iconImageView), helper.getHeightWithMargins(textView))
        }
        val height = measureHeight + paddingTop + paddingBottom

        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec))
    }

    override fun setBackground(background: Drawable?) {
        // The check is by identity, so passing the same drawable again does not rebuild the tinted
        // background.
        if (backgroundDrawable !== background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    fun setBackgroundTintColor(tint: Int) {
        if (backgroundTintColor != tint) {
            backgroundTintColor = tint
            updateBackground()
        }
    }

    fun setCenterIconAndTextTogether(center: Boolean) {
        if (centerIconAndTextTogether != center) {
            centerIconAndTextTogether = center
            requestLayout()
        }
    }

    fun setIcon(icon: Drawable?) {
        iconImageView.setImageDrawable(icon)
        // A tint of 0 means no icon filter. The filter is only added here, never cleared.
        if (iconTintColor != 0) {
            iconImageView.setColorFilter(ColorUtils.colorFilter(iconTintColor))
        }

        iconImageView.visibility = if (icon == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setTextColor(color: Int) {
        // The loading text and the indicator follow the same color as the main text.
        textView.setTextColor(color)
        loadingTextView.setTextColor(color)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun showContent() {
        loadingViewGroup.visibility = View.GONE
        // The icon stays hidden when no drawable was ever set.
        iconImageView.visibility = if (iconImageView.drawable == null) View.GONE else View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    fun showLoading(loadingText: CharSequence?) {
        // Clicks are disabled while loading and re-enabled by showContent.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE

        RxUtils.setTextOrHide(loadingTextView, loadingText)
    }
}
