package app.melsarix

import flipboard.model.TocSection

/**
 * Holds one TocSection; being private, it is visible only inside this file.
 */
private class TocSectionHolder(val tocSection: TocSection)
