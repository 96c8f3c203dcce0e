package app.commentary2

import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver as f_2

/**
 * Hosting component that provides a lifecycle and renders the commentary content.
 */
internal interface CommentaryHost {

    val lifecycle: f_2

    /**
     * Composable, so it can only be called from another composable function.
     */
    @Composable
    fun renderContent()
}
