/*
 * Base row model; its view type selects the holder class.
 */
package flipboard.tv

import flipboard.tv.HomeContentAdapter.Companion.ViewType

abstract class RowItem(val viewType: ViewType)
