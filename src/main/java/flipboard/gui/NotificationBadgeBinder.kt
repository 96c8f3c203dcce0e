/*
 * Listens to UserSession update events on the main thread for an activity, keeping only
 * SectionTopicRequest and SessionRequest events. Session events pass the user's unread
 * notification count to the callback. Section topic events go to findOrGalleNex with the section
 * and topic ids.
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.findOrGalleNex
import flipboard.service.FlipboardManager
import flipboard.service.SectionTopicRequest
import flipboard.service.ServiceRequest
import flipboard.service.SessionRequest
import flipboard.service.UserSession
import util.observeOnMain
import util.bindToActivity
import io.reactivex.rxjava3.functions.Consumer

object NotificationBadgeBinder {
    fun observeNotificationCount(activity: FlipboardActivity, onNotificationsCountChanged: (Int) -> Unit) {
        UserSession.updates.events()
            .filter(NotificationEventFilter::isNotificationEvent)
            .bindToActivity(activity)
            .observeOnMain()
            .doOnNext(NotificationEventConsumer(activity, onNotificationsCountChanged))
            .subscribe()
    }

    private class NotificationEventConsumer(
        private val activity: FlipboardActivity,
        private val onNotificationsCountChanged: (Int) -> Unit
    ) : Consumer<ServiceRequest> {
        override fun accept(event: ServiceRequest) {
            // The filter admits only these two types, so each delivered event matches one branch;
            // a type added to the filter without a branch here would be ignored.
            when (event) {
                is SectionTopicRequest -> findOrGalleNex(activity, event.section, event.rootTopicId, event.topicId)
                is SessionRequest -> {
                    onNotificationsCountChanged(FlipboardManager.instance.user.unreadNotificationCount)
                }
            }
        }
    }

    private object NotificationEventFilter {
        fun isNotificationEvent(event: ServiceRequest): Boolean {
            return event is SectionTopicRequest || event is SessionRequest
        }
    }
}
