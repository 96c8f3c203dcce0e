/*
 * Holds a single TocSection, visible only within its module.
 */
package app.melsarix

import flipboard.model.TocSection

internal class TocSectionHolder(val tocSection: TocSection)
