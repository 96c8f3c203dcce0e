package flipboard.widget

/**
 * The small home-screen widget (res/xml/widget_info_small.xml).
 */
class FlipboardWidgetSmall : FlipboardWidgetProvider()
