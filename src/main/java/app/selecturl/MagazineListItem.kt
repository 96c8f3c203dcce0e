/*
 * Draws a full-width card for one lazy-list item: a Surface with 12 dp rounded corners, the card
 * background colour and no elevation, inset 12 dp on each side. Every constructor value is passed
 * unchanged to MagazineRowsContent, which lays out the rows inside the card. drawItemContent
 * extends LazyItemScope, so it can only be called from an item block of a lazy list.
 */
package app.selecturl

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.theme.FLColors
import com.flipboard.data.models.Magazine

internal class MagazineListItem(
    private val showAddCaption: Boolean,
    private val onAddCaption: () -> Unit,
    private val changed: Int,
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onMagazineClick: (Magazine) -> Unit
) {
    @Composable
    fun LazyItemScope.drawItemContent() {
        // wrapContentHeight lets the card grow with however many rows MagazineRowsContent emits.
        val modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 12.dp)

        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(12.dp),
            color = colorResource(FLColors.cardBackground),
            elevation = 0.dp
        ) {
            MagazineRowsContent(
                showAddCaption = showAddCaption,
                onAddCaption = onAddCaption,
                changed = changed,
                magazines = magazines,
                selectedIds = selectedIds,
                onMagazineClick = onMagazineClick
            ).drawRows()
        }
    }
}
