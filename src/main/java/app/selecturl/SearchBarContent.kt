/*
 * Draws a back-arrow icon button in the icon tint colour; a click runs a SearchBarSubmitAction,
 * which calls onClear and then scrolls scrollState to the first item on the given coroutine scope.
 */
package app.selecturl

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import app.theme.FLColors
import app.ui.button.FLIconButton
import kotlinx.coroutines.CoroutineScope

internal class SearchBarContent(
    private val onClear: () -> Unit,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState
) {
    @Composable
    fun AnimatedVisibilityScope.drawContent() {
        val icon = Icons.Filled.ArrowBack
        val tint = colorResource(FLColors.iconTint)

        FLIconButton(
            imageVector = icon,
            onClick = SearchBarSubmitAction(onClear, scope, scrollState),
            tint = tint
        )
    }
}
