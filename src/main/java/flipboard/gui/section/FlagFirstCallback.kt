/*
 * Forwards its flag as the first result, with false as the second.
 */
package flipboard.gui.section

class FlagFirstCallback(private val onResult: (Boolean, Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        onResult(it, false)
    }
}
