package validation

/** A check on entered text; [errorMessage] is shown on the field when the check fails. */
abstract class TextValidator(var errorMessage: String) {
    /** forceInvalid fails the text whatever it holds. */
    abstract fun isValid(text: CharSequence, forceInvalid: Boolean): Boolean
}
