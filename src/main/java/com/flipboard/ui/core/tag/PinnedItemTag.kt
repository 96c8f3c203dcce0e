package com.flipboard.ui.core.tag

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.AbstractComposeView
import ui.tag.PinnedItemTagView

/**
 * The "pinned" tag of an item pinned to the top of its section, as a view for the view-based
 * item layouts.
 */
class PinnedItemTag @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractComposeView(context, attrs, defStyleAttr) {

    /** Tablet layouts use the same tag colors; kept so callers can say which layout they are. */
    var isTabletColorScheme = false
        private set

    fun setTabletColorScheme(tablet: Boolean) {
        isTabletColorScheme = tablet
    }

    @Composable
    override fun Content() {
        PinnedItemTagView()
    }
}
