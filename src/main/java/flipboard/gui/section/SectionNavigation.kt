/*
 * Bundles the activity, optional section and origin string for navigation; @JvmOverloads lets Java
 * callers omit animated and compact.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class SectionNavigation @JvmOverloads constructor(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val animated: Boolean = false,
    val compact: Boolean = false
) {
    /** The activity the action runs in. */
    val activity: FlipboardActivity
        get() = flipboardActivity
}
