/*
 * Sealed base storing one private boolean, fixed by each subclass constructor.
 */
package flipboard.service

sealed class FlagBase(private val flag: Boolean)
