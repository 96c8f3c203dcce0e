package flipboard.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The items of one section that the home-screen widgets show. Group items are flattened into their
 * children, so every entry is a single story. When the section finishes a fetch the items are
 * rebuilt and the widgets are asked to update; [release] stops that.
 */
class SectionWidget(private val context: Context, val section: Section) {
    var items: List<FeedItem> = emptyList()
        private set

    private val feedEvents: Disposable = section.eventBus.asObservable()
        .filter { it is Section.Event.Finished }
        .subscribe {
            loadItems()
            val intent = Intent(context, FlipboardWidgetMedium::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, FlipboardWidgetManager.instance.widgetIds)
            context.sendBroadcast(intent)
        }

    fun loadItems() {
        items = section.items.flatMap { it.items ?: listOf(it) }.filter { !it.isSectionCover && it.title != null }
    }

    fun release() {
        feedEvents.dispose()
        items = emptyList()
    }
}
