/*
 * Contract for an object that reports how many items it holds.
 */
package flipboard.gui

interface CountProvider{
    fun getCount(): Int
}
