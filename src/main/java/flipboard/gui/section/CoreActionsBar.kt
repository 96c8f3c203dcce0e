/*
 * Embeds a Compose action bar in the classic View hierarchy: Content renders the composable
 * CoreActionsBar inside AppDarkTheme, passing it the state fields below and the click callback.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import app.theme.AppDarkTheme

class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    AbstractComposeView(context, attrs, defStyleAttr) {
    /**
     * Plain field, not snapshot state: Content reads it only when it composes, so a new handler
     * takes effect at the next recomposition.
     */
    var onCoreActionClick: ((SocialActionType, Boolean) -> Unit)? = null
    val coreActionStates by mutableStateOf(SocialStates())
    /**
     * Backed by mutableStateOf, so assigning this or isBackgroundAlwaysDark recomposes Content
     * with the new value.
     */
    var centerAllActions by mutableStateOf(false)
    var isBackgroundAlwaysDark by mutableStateOf(false)

    @Composable
    override fun Content() {
        AppDarkTheme {
            CoreActionsBar(
                coreActionStates,
                centerAllActions,
                isBackgroundAlwaysDark,
                onCoreActionClick
            )
        }
    }
}
