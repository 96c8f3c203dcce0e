/*
 * Names the kinds of commentary list rows; each ListItem subclass tags itself with one constant.
 */
package app.commentary3

enum class CommentaryItemType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    QUOTE,
    THREAD_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}
