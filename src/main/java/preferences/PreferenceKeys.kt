package preferences

/**
 * Keys of the values kept in the user's preferences. The constant's name is the stored key, so a
 * constant must not be renamed once values were saved under it.
 */
enum class PreferenceKeys {
    /** Ordinal of the sort order last chosen in the flip composer's magazine list. */
    create_flip_magazine_sort_type,
}
