/*
 * Fills the space the caller gives it with the theme's loading background color and centers an
 * indeterminate circular spinner in the theme's indicator color.
 */
package meldetor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.colors.ThemeColors

/**
 * Dimmed overlay over the whole screen with a centered spinner, shown while a request runs.
 */
@Composable
fun FullScreenLoadingView(modifier: Modifier = Modifier) {
    // The caller's modifier comes before fillMaxSize and background, so any padding it adds
    // shrinks the tinted area too.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(ThemeColors.loadingBackground)),
        contentAlignment = Alignment.Center
    ) {
        // No progress value is passed, so it keeps spinning until removed.
        CircularProgressIndicator(
            color = colorResource(ThemeColors.loadingIndicator),
        )
    }
}
