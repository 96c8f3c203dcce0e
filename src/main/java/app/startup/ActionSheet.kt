/*
 * Builds a bottom-sheet dialog as a chained builder. Each add method appends a row, divider,
 * header, custom view or progress row to one container inside a layout inflated at construction.
 * show() attaches that layout to the dialog. actionCount counts only action rows, custom views and
 * the progress row, and show() refuses to display while it is zero. Default colours are read from
 * the theme in init, while divider sizes are resolved only when the first divider is added.
 */
package app.startup

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import util.RxUtils
import flipboard.gui.lazyDimensionPixelSize
import ni.R

class ActionSheet(
        private val context: Context) {

    /**
     * Plain factory that only calls the constructor; the sheet gets no other setup here.
     */
    companion object FACTORY {
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }

    /**
     * Filled by lazyDimensionPixelSize in init and read through the dividerHeight and
     * dividerMargin getters, so the dimensions are looked up only when addDivider first needs
     * them.
     */
    private val dividerHeightLazy: Lazy<Int>
    private val dividerMarginLazy: Lazy<Int>

    /**
     * Holds the progress row added by setProgressVisible, or null when none is shown; the null
     * check there keeps it to a single progress row.
     */
    private var extraView: BusyFrameLayout? = null
    /**
     * Incremented by addAction, addCustomView and showing progress, and decremented when progress
     * is hidden; dividers and headers never change it.
     */
    private var actionCount: Int = 0
    private val defaultDividerColor: Int
    private val defaultTextColor: Int
    private val defaultIconTint: Int
    private val dialog: BottomSheetDialog
    private val contentView: ViewGroup
    private val actionContainer: ViewGroup
    private val doneButton: View
    private val dividerHeight: Int
        get() {
            return dividerHeightLazy.value
        }

    private val dividerMargin: Int
        get() {
            return dividerMarginLazy.value
        }

    /**
     * Resource-ID variant of addAction in which 0 means "not given" for every ID. A titleResId of
     * 0 returns the sheet with nothing added. Unset colour IDs fall back to the theme defaults,
     * and the subtitle falls back to defaultTextColor, not to the title's colour: with
     * textColorRes set and subtitleColorRes 0, the title is custom-coloured and the subtitle is
     * not.
     */
    fun addActionRes(titleResId: Int, subtitleResId: Int = 0,
                           @ColorRes textColorRes: Int = 0, @ColorRes subtitleColorRes: Int = 0,
                           @DrawableRes iconRes: Int = 0, @ColorRes iconTintRes: Int = 0,
                           subtext: String? = null, selectedIcon: Boolean = false,
                           iconEndDrawable: Drawable? = null, dismissSheetOnClick: Boolean = true,
                           onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        return if (titleResId != 0) {
            val title = context.resources.getString(titleResId)

            val textColor = if (textColorRes != 0) RxUtils.getColorCompat(context, textColorRes) else defaultTextColor
            val subtitleColor = if (subtitleColorRes != 0) RxUtils.getColorCompat(context, subtitleColorRes) else defaultTextColor
            val iconTint = if (iconTintRes != 0) RxUtils.getColorCompat(context, iconTintRes) else defaultIconTint
            addAction(title, subtitle = if (subtitleResId != 0) context.resources.getString(subtitleResId) else null,
                    textColor = textColor,
                    subtitleColor = subtitleColor,
                    icon = if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null,
                    iconTint = iconTint,
                    subtext = subtext,
                    selectedIcon = selectedIcon,
                    iconEndDrawable = iconEndDrawable,
                    dismissSheetOnClick = dismissSheetOnClick,
                    onActionClickListener = onActionClickListener)
        } else this
    }

    fun addAction(title: CharSequence, subtitle: CharSequence? = null,
                    @ColorInt textColor: Int = defaultTextColor, @ColorInt subtitleColor: Int =  /* same as text color */
                    defaultTextColor, icon: Drawable? = null, @ColorInt iconTint: Int = defaultIconTint, subtext: String? = null,
                    selectedIcon: Boolean = false, iconEndDrawable: Drawable? = null,
                    dismissSheetOnClick: Boolean = true,
                    onActionClickListener: (ActionListItemHolder) -> Unit): ActionSheet {
        // A blank title (empty or whitespace only) adds nothing and is not counted, so a sheet
        // built only from blank titles still fails the check in show().
        if (title.isBlank()) {
            return this
        }
        val actionView = ActionListItemHolder(actionContainer)
        // The callback runs before dismiss, so it sees the sheet still open; with
        // dismissSheetOnClick false the sheet stays up after the tap.
        actionView.itemView.setOnClickListener { v ->
            onActionClickListener(actionView)
            if (dismissSheetOnClick) {
                dialog.dismiss()
            }
        }
        actionView.titleView.text = title
        actionView.titleView.setTextColor(textColor)
        RxUtils.setTextAndVisibility(actionView.descriptionView, subtitle)
        actionView.descriptionView.setTextColor(subtitleColor)
        if (iconEndDrawable != null) {
            // setCompoundDrawables draws with the drawable's existing bounds, so the passed
            // drawable needs its bounds set to be visible.
            actionView.titleView.setCompoundDrawables(null, null, iconEndDrawable, null)
            actionView.titleView.setCompoundDrawablePadding(context.resources.getDimensionPixelSize(R.dimen.action_sheet_title_text_padding))
        }
        RxUtils.setDrawableAndVisibility(actionView.iconView, icon)
        actionView.iconView.setColorFilter(iconTint)
        // A non-null subtext is handed to the badge view and shown; null sets the badge GONE so it
        // takes no space.
        if (subtext != null) {
            actionView.badgeView.setBadgeUrl(subtext)
            actionView.badgeView.setVisibility(View.VISIBLE)
        } else {
            actionView.badgeView.setVisibility(View.GONE)
        }
        actionView.selectedIconView.setVisibility(if (selectedIcon) View.VISIBLE else View.GONE)
        // Rows are appended, so the order of builder calls is the display order.
        actionContainer.addView(actionView.itemView)
        actionCount++
        return this
    }

    /**
     * The caller's view is added as is and counts as an action, so it alone lets show() proceed.
     */
    fun addCustomView(view: View): ActionSheet {
        actionContainer.addView(view)
        actionCount++
        return this
    }

    /**
     * A color of 0 uses the theme divider colour. The divider fills the width minus equal left and
     * right margins and is not counted as an action.
     */
    fun addDivider(@ColorRes color: Int = 0): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(if (color != 0) RxUtils.getColorCompat(context, color) else defaultDividerColor)
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        layoutParams.leftMargin = dividerMargin
        layoutParams.rightMargin = dividerMargin
        actionContainer.addView(divider, layoutParams)
        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        // Inflating against the container without attaching gives the header the container's
        // layout params before it is added.
        val header = LayoutInflater.from(context).inflate(R.layout.action_sheet_header, actionContainer, false) as TextView
        header.setText(headerText)
        actionContainer.addView(header)
        return this
    }

    /**
     * Resolves the string and adds it through addSectionHeader, so it uses the section-header
     * layout rather than addHeader's.
     */
    fun addHeaderRes(@StringRes stringResId: Int): ActionSheet {
        val text = actionContainer.context.resources.getString(stringResId)
        return addSectionHeader(text)
    }

    fun addSectionHeader(headerText: CharSequence): ActionSheet {
        val header = LayoutInflater.from(context).inflate(R.layout.action_sheet_section_header, actionContainer, false) as TextView
        header.setText(headerText)
        actionContainer.addView(header)
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Returns a view sized for the container but not attached; it appears only once passed to
     * addCustomView.
     */
    fun inflateView(@LayoutRes layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionContainer, false)
    }

    /**
     * Showing adds a progress row only when none exists, so repeated true calls do not stack rows.
     * Hiding removes it and undoes its count. While shown, it alone satisfies show()'s minimum.
     */
    fun setProgressVisible(shown: Boolean): ActionSheet {
        if (shown && extraView == null) {
            val progressView = BusyFrameLayout(context)
            actionContainer.addView(progressView)
            actionCount++
            extraView = progressView
        } else if (!shown) {
            val progressView = extraView
            if (progressView != null) {
                actionContainer.removeView(progressView)
                actionCount--
                extraView = null
            }
        }
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    fun show() {
        // With nothing counted, an IllegalStateException is reported instead of thrown, and the
        // dialog is not shown.
        if (actionCount < 1) {
            CrashReporter.reportThrowable(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
            return
        }
        dialog.setContentView(contentView)
        dialog.show()
    }

    /**
     * Reveals the done button and wires it up. The show listener expands the sheet fully when it
     * opens, so this must be called before show() to affect that showing, and it replaces any show
     * listener set earlier on the dialog.
     */
    fun setConfirmListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener { dialogInterface -> dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    init {
        dividerHeightLazy = context.lazyDimensionPixelSize(R.dimen.disrupt_height)
        dividerMarginLazy = context.lazyDimensionPixelSize(R.dimen.list_vertical_margin)
        defaultDividerColor = RxUtils.getThemeColor(context, R.color.gray_cloud)
        defaultTextColor = RxUtils.getThemeColor(context, R.color.gray_ash)
        defaultIconTint = RxUtils.getThemeColor(context, R.color.gray_ash)
        dialog = BottomSheetDialog(context)
        // Inflating with a null root discards the layout root's own layout params; container and
        // done button are looked up from this view, so it must exist first.
        contentView = LayoutInflater.from(context).inflate(R.layout.action_sheet, null) as ViewGroup
        actionContainer = contentView.findViewById(R.id.bottom_sheet_content_view)
        doneButton = contentView.findViewById(R.id.bottom_sheet_done_button)
    }
}
