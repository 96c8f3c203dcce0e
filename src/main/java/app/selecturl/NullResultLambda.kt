/*
 * A function that ignores its argument and always returns null.
 */
package app.selecturl

object NullResultLambda : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
