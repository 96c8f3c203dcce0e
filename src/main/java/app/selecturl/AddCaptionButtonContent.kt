/*
 * Draws a 36 dp icon button, centred vertically within a caller-supplied row, whose click runs
 * onAddCaption through an InvokeCallbackAction. drawContent extends AnimatedVisibilityScope, so it
 * can only be called inside an animated-visibility content block.
 */
package app.selecturl

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.theme.FLColors
import app.ui.button.FLIconButton

internal class AddCaptionButtonContent(
    private val buttonScope: RowScope,
    private val onAddCaption: () -> Unit,
    private val changed: Int
) {
    @Composable
    fun AnimatedVisibilityScope.drawContent() {
        FLIconButton(
            imageVector = Icons.Filled.ArrowBack,
            modifier = with(buttonScope) { Modifier.align(Alignment.CenterVertically) }.size(36.dp),
            tint = colorResource(FLColors.iconTint),
            onClick = remember(onAddCaption) { InvokeCallbackAction(onAddCaption) }
        )
    }
}
