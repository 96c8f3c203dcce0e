package app.inject

/** Names a connected service (e.g. "twitter") as the config lists it, for labels in the UI. */
interface ServiceDisplayNameProvider {
    /** The display name of the service with this id, or null when the config has no such service. */
    fun displayNameFor(serviceId: String): String?
}
