/*
 * Two reply destinations: the thread itself or a single comment.
 */
package app.commentary3

enum class ReplyTarget {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT
}
