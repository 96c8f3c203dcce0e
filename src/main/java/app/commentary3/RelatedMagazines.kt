/*
 * Row holding a list of Magazine objects, tagged RELATED_MAGAZINES.
 */
package app.commentary3

import flipboard.model.Magazine

class RelatedMagazines(val relatedMagazineList: List<Magazine>) : ListItem(CommentaryItemType.RELATED_MAGAZINES)
