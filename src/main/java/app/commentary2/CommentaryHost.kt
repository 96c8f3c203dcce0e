package app.commentary2

import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleObserver

/**
 * Hosting component that provides a lifecycle observer and renders the commentary content.
 */
internal interface CommentaryHost {

    val lifecycle: LifecycleObserver

    /**
     * Composable, so it can only be called from another composable function.
     */
    @Composable
    fun renderContent()
}
