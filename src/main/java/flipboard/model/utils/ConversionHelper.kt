package flipboard.model.utils

import flipboard.model.Magazine
import flipboard.service.DatabaseHandler
import json.JsonUtil

/**
 * Conversions between stored rows and models.
 */
object ConversionHelper {
    /** The magazine stored as JSON in the "descriptor" column of the handler's current row. */
    @JvmStatic
    fun databaseHandlerToMagazine(handler: DatabaseHandler): Magazine? =
        JsonUtil.fromJson(handler.getBlob("descriptor"), Magazine::class.java)

    /** A link to [section] (id, title, service, image, privacy) of feed type [feedType], as feed items carry. */
    @JvmStatic
    fun sectionToFeedSectionLink(section: flipboard.service.Section, feedType: String?): flipboard.model.FeedSectionLink =
        flipboard.model.FeedSectionLink().apply {
            remoteid = section.remoteId
            title = section.title
            service = section.service
            description = section.description
            image = section.image
            this.feedType = feedType
            _private = section.isPrivate
        }
}
