package flipboard.util

/**
 * The app's named logger, also referred to as Logger.
 */
typealias Logger = FlipLogger
