package flipboard.widget

/**
 * The medium home-screen widget (res/xml/widget_info_medium.xml).
 */
class FlipboardWidgetMedium : FlipboardWidgetProvider()
