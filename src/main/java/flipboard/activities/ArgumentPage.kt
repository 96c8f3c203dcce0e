/*
 * Wraps an optional label in a LabeledItem with the fixed first argument 2.
 */
package flipboard.activities

class ArgumentPage(label : String?) : LabeledItem(2, label)
