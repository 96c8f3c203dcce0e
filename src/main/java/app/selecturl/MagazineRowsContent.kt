/*
 * Lays out a vertical column: an optional first row from invokeNewMagazineItem when showAddCaption
 * is true, then one invokeMagazineItem row per magazine in list order. Each row's first argument
 * is whether that magazine's id appears in selectedIds, so repeated ids in that list change
 * nothing.
 */
package app.selecturl

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Magazine

internal class MagazineRowsContent(
    private val showAddCaption: Boolean,
    private val onAddCaption: () -> Unit,
    private val changed: Int,
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onMagazineClick: (Magazine) -> Unit
) {
    @Composable
    fun drawRows() {
        Column(
            modifier = Modifier.fillMaxWidth().wrapContentHeight()
        ) {
            if (showAddCaption) {
                invokeNewMagazineItem(true, onAddCaption)
            }
            // An empty list adds no magazine rows, leaving only the optional first row or an empty
            // column.
            if (magazines.isNotEmpty()) {
                for (magazine in magazines) {
                    invokeMagazineItem(
                        selectedIds.contains(magazine.id),
                        magazine,
                        true,
                        onMagazineClick
                    )
                }
            }
        }
    }
}
