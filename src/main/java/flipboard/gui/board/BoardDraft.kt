/*
 * Holds a board's title, optional description, expanded and visible flags, and mutable topic and
 * magazine lists.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

class BoardDraft(val title: String?, val description: String? = null, var isExpanded: Boolean = false, var isVisible: Boolean = false, val topics: MutableList<TopicInfo> = mutableListOf(), val magazines: MutableList<TopicInfo> = mutableListOf())
