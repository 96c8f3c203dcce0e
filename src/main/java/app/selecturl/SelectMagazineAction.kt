/*
 * Menu-item handler: it reports its fixed sort type to onSelect, then passes expanded and false to
 * invokeSetExpandedState, in that order.
 */
package app.selecturl

import androidx.compose.runtime.MutableState
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel

internal class SelectMagazineAction(
    private val onSelect: (MagazinePickerViewModel.SortType) -> Unit,
    private val type: MagazinePickerViewModel.SortType,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSelect(type)
        invokeSetExpandedState(expanded, false)
    }
}
