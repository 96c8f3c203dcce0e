/*
 * Groups one MutableStateHolder per social action, each a separate default instance unless one is
 * passed in, together with the selected service style held as Compose state.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The social states for a section view.
 */
class SocialStates(
    val likeState: MutableStateHolder = MutableStateHolder(),
    val commentState: MutableStateHolder = MutableStateHolder(),
    val flipState: MutableStateHolder = MutableStateHolder(),
    val shareState: MutableStateHolder = MutableStateHolder(),
    val externalRepostState: MutableStateHolder = MutableStateHolder(),
    val mastodonBoostState: MutableStateHolder = MutableStateHolder()
) {
    /**
     * Starts as ServiceType.FLIPBOARD; setting it notifies the composables that read it.
     */
    var selectedStyle: ServiceType by mutableStateOf(ServiceType.FLIPBOARD)
}
