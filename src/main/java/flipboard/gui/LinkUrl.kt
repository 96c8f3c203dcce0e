/*
 * Holds a URL string as a typed value.
 */
package flipboard.gui

class LinkUrl(val url: String)
