package extensions

/**
 * The app's foreground/background state, also referred to as AppStateHelper.
 */
typealias AppStateHelper = util.ForegroundState
