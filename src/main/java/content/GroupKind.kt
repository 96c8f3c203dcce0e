package content

/**
 * The kinds of group items (by their groupType) and how they are laid out.
 */
object GroupKind {
    /**
     * Groups shown as one view on a single page (the follow discovery and magazine carousels),
     * rather than laid out over pages of their own items.
     */
    @JvmStatic
    fun isSinglePageGroupType(groupType: String?): Boolean =
        groupType == "recommendedTopics" || groupType == "recommendedMagazines"
}
