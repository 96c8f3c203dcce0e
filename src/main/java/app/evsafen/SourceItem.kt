/*
 * Holds one row of the source board, including its mutable selection flag.
 */
package app.evsafen

import flipboard.model.Image

class SourceItem(
        val remoteId: String,
        val title: String,
        val subtitle: String?,
        val image: Image?,
        val isCustomized: Boolean,
        var selected: Boolean = false
)
