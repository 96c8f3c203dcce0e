/*
 * Bundles a menu option's label and icon resource ids with its action lambda.
 */
package flipboard.gui

internal class MenuOption constructor(val labelRes: Int, val iconRes: Int, val optionAction: () -> Unit)
