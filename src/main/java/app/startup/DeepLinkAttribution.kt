package app.startup

/**
 * Where the app was launched from (an attributed deep link): kept in memory until the activation
 * or sign-in event has reported it, then cleared by that reader.
 */
object DeepLinkAttribution {
    var from: String? = null
    var sectionId: String? = null
    var url: String? = null
    var referUrl: String? = null
    var method: String? = null
    var targetUrl: String? = null
}
