/*
 * Holds one social action's count and three flags as Compose state, so composables that read them
 * recompose when any is set.
 */
package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MutableStateHolder {
    var count: Int by mutableStateOf(0)
    var flag: Boolean by mutableStateOf(false)
    var first: Boolean by mutableStateOf(true)
    var second: Boolean by mutableStateOf(true)
}
