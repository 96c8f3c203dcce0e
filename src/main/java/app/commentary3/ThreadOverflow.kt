/*
 * Row carrying only a count, tagged THREAD_OVERFLOW.
 */
package app.commentary3

class ThreadOverflow(val count: Int) : ListItem(CommentaryItemType.THREAD_OVERFLOW)
