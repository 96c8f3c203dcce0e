/*
 * A function object that returns false for every string, null included.
 */
package flipboard.gui

object FalseStringFunction : (String?) -> Boolean {
    override fun invoke(p1: String?): Boolean {
        return false
    }
}
