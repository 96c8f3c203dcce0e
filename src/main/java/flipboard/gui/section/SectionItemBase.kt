/*
 * Sealed root of section rows; itemType is the number a subclass passes up, 1 for SectionItem.
 */
package flipboard.gui.section

sealed class SectionItemBase(val itemType: Int)
