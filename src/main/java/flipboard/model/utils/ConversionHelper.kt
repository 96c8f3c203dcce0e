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
}
