package common

/**
 * Kinds of group items (FeedItem.groupType).
 */
object GroupKind {
    /** Group types shown as one view (a carousel of topics or magazines) on a single page. */
    @JvmStatic
    fun isSinglePageGroupType(groupType: String?): Boolean =
        groupType == "recommendedTopics" || groupType == "recommendedMagazines"
}
