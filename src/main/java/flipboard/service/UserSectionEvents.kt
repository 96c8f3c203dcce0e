package flipboard.service

import app.messaging.MessageRelay

/** The user made a new section (a board); [remoteId] names it. */
class SectionCreatedEvent(user: UserSession, val remoteId: String) : ServiceRequest(user)

/** Changes to the user's own sections, for screens that show them. */
object UserSectionEvents {
    private val relay = MessageRelay<ServiceRequest>()

    @JvmStatic
    fun post(event: ServiceRequest) = relay.send(event)

    @JvmStatic
    fun events() = relay.stream
}
