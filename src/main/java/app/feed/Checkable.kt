package app.feed

/**
 * Something that can be checked.
 */
interface Checkable {
	/**
	 * Read-only; how the state changes is left to implementers.
	 */
	val isChecked: Boolean
}
