package flipboard.gui

/**
 * The text view interface the section pages talk to (text, colour, visibility, clicks): the same as
 * [CoverTextView], which FLTextView implements.
 */
typealias FLTextIntf = CoverTextView
