/*
 * Opts out of the section through FavoritesManager, subscribing with a consumer that discards what
 * is emitted.
 */
package flipboard.gui.section

import flipboard.io.FavoritesManager
import flipboard.service.Section
import app.messaging.NoOpConsumer

class SectionFollowAction (private val section: Section) : () -> Unit {
    override fun invoke() {
        FavoritesManager.optOut(section).subscribe(NoOpConsumer())
    }
}
