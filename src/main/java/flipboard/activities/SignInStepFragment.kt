/*
 * Calls the LabeledItem constructor with the value 1 and the nullable label.
 */
package flipboard.activities

class SignInStepFragment(label: String?) : LabeledItem(1, label)
