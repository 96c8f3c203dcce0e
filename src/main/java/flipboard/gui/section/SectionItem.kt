/*
 * Holds one section list row: texts, optional images, position and selection state, an openItem
 * callback and an optional onAction; its item type is 1.
 */
package flipboard.gui.section

import com.flipboard.data.models.ValidImage
import flipboard.model.Image

class SectionItem(
    val title: String?,
    val subtitle: String?,
    val description: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val position: Int,
    val selected: Boolean,
    val openItem: () -> Unit,
    val badgeCount: Int = 0,
    val notifyCount: Int = 0,
    val onAction: (() -> Unit)? = null
) : SectionItemBase(1)
