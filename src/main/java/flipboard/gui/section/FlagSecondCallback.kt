/*
 * Forwards its flag as the second result, with false as the first.
 */
package flipboard.gui.section

class FlagSecondCallback(private val onResult: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        onResult(false, it)
    }
}
