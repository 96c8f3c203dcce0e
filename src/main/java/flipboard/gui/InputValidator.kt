/*
 * Pairs a string predicate, run by validate, with an error message for callers.
 */
package flipboard.gui

class InputValidator(
    val errorMessage: String,
    private val validatorCheck: (String) -> Boolean,
) {
    fun validate(input: String): Boolean {
        return validatorCheck.invoke(input)
    }
}
