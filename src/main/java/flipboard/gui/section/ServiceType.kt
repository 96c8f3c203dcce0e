/*
 * Selects the like and fourth-button variants in CoreActionsBar; fromServiceId matches ids
 * exactly, and any unknown id maps to FLIPBOARD.
 */
package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL,
    MASTODON;

    companion object {
        fun fromServiceId(serviceId: String): ServiceType {
            return when (serviceId) {
                "mastodon" -> MASTODON
                "pixelfed", "bluesky" -> EXTERNAL
                else -> FLIPBOARD
            }
        }
    }
}
