/*
 * Holds shared Compose content for a loading bar. It is a full-width surface in the loading
 * background color, with a spinner in the loading indicator color centered inside it.
 */
package meldetor.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.colors.ThemeColors

internal object MeldeTorCommonViewsSingletons {

    /**
     * Kept private and reached only through animatedContent, which passes it to the Surface as its
     * content.
     */
    private val topBarIconContent: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                color = colorResource(ThemeColors.loadingIndicator),
            )
        }
    }

    /**
     * Typed with an AnimatedVisibilityScope receiver so it fits where animated-visibility content
     * is expected, though its body does not use the scope.
     */
    val animatedContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(ThemeColors.loadingBackground),
            content = topBarIconContent
        )
    }
}
