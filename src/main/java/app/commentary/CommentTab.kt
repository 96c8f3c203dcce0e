/*
 * Declares three constants, COMMENTS, LIKES and FLIPS, with no extra state or behavior.
 */
package app.commentary

enum class CommentTab {
  COMMENTS,
  LIKES,
  FLIPS
}
