/*
 * Lists the two modes the commentary screen can be in.
 */
package app.commentary2

internal enum class CommentaryMode {
    Commentary, CustomFeeds
}
