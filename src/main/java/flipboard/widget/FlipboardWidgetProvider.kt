/*
 * Shows one feed item per home-screen widget instance, with previous/next buttons, a logo that
 * opens the app, a sample layout for logged-out or first-launch users, and a logo layout while
 * loading. onUpdate, onAppWidgetOptionsChanged and onReceive all go through loadSectionAndUpdate,
 * which fetches the widget's SectionWidget on an IO thread and then runs updateWidget on the main
 * thread. updateWidget asks pickItem for an item, which steps from the item id stored in
 * FlipboardWidgetManager.prefs under "<widgetId>ItemId" and saves the new id. It then builds
 * RemoteViews for the size bucket from getWidgetSize and pushes them, and pushes them again once
 * the image load finishes. onDeleted removes both per-widget preference keys.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import app.startup.CrashReporter
import app.startup.IntentNavigator
import app.startup.VideoIntents
import util.PendingIntentCompat
import dk.StringUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger
import flipboard.util.ImageLoader
import flipboard.widget.SectionWidget
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.messaging.NoOpConsumer
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.functions.Consumer

/**
 * The previous/next broadcasts target this.javaClass, so each concrete subclass gets its own taps
 * back in its own onReceive.
 */
abstract class FlipboardWidgetProvider : AppWidgetProvider() {

    /**
     * height stays -1 when the widget has no options bundle, and 0 when the bundle lacks the key.
     * The text-size code checks height > 0, so in both cases the layout's default sizes are kept.
     */
    private class WidgetSizeInfo(val size: WidgetSize, private val width: Int, val height: Int)

    /**
     * value is the string sent as the EXTRA_WIDGET_TYPE extra on every launch intent.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"), Medium("medium"), Large("large")
    }

    /**
     * keyValue is used as the broadcast intent action. onReceive maps it back, and any unknown
     * action becomes ACTION_WIDGET_DEFAULT.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }

    /**
     * Builds the layout shown for ACTION_WIDGET_LOADING. A tap anywhere on the container opens
     * LaunchActivity with extras naming the widget id, its size bucket and the tap type "logo".
     */
    private fun createLogoViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId)
        val launchIntent = LaunchActivity.createIntent(context, "widget")
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        launchIntent.putExtra("launch_from", "widget")
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetSize.size.value)
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        val layoutRes = when (widgetSize.size) {
            WidgetSize.Large -> LayoutIds.widget_logo_large
            WidgetSize.Medium -> LayoutIds.widget_logo_medium
            WidgetSize.Small -> LayoutIds.widget_logo_small
        }
        return RemoteViews(context.packageName, layoutRes).apply {
            // With FLAG_UPDATE_CURRENT and request code 0, a matching existing PendingIntent has
            // its extras replaced, so the tap carries the extras from the latest build.
            setOnClickPendingIntent(ViewIds.widget_logo_container, PendingIntent.getActivity(context, 0, launchIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
        }
    }

    /**
     * Builds the layout shown to logged-out users or on first launch. The content area and the
     * button share one PendingIntent, which carries the tap type "sample".
     */
    private fun createSampleViews(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widgetSize = getWidgetSize(context, appWidgetManager, appWidgetId)
        val launchIntent = Intent(context, LaunchActivity::class.java)
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        launchIntent.putExtra("launch_from", "widget")
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetSize.size.value)
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "sample")
        val layoutRes = when (widgetSize.size) {
            WidgetSize.Large -> LayoutIds.widget_sample_large
            WidgetSize.Medium -> LayoutIds.widget_sample_medium
            WidgetSize.Small -> LayoutIds.widget_sample_small
        }
        return RemoteViews(context.packageName, layoutRes).apply {
            val pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false))
            setOnClickPendingIntent(ViewIds.widget_sample_content, pendingIntent)
            setOnClickPendingIntent(ViewIds.widget_sample_button, pendingIntent)

            val height = widgetSize.height
            if (height > 0) {
                val titlePixelSize: Int
                val authorPixelSize: Int
                if (widgetSize.size == WidgetSize.Medium || widgetSize.size == WidgetSize.Large) {
                    // Integer division truncates toward zero. For example, height 280 gives offset
                    // (280-170)/55 = 2, so title 22 and author 14, while height 100 gives (-70)/55
                    // = -1, so title 19 and author 11.
                    val offset = (height - 170) / 55
                    titlePixelSize = 20 + offset
                    authorPixelSize = 12 + offset
                } else {
                    // For the Small bucket, height 110 gives offset (110-80)/15 = 2, so title 15
                    // and author 11. Height 50 gives (-30)/15 = -2, so title 11 and author 7.
                    val offset = (height - 80) / 15
                    titlePixelSize = 13 + offset
                    authorPixelSize = 9 + offset
                }
                setTextViewTextSize(ViewIds.widget_sample_title, TypedValue.COMPLEX_UNIT_DIP, titlePixelSize.toFloat())
                setTextViewTextSize(ViewIds.widget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, authorPixelSize.toFloat())
            }
        }
    }

    /**
     * Returns the item offset steps away from the last item shown on this widget, kept within the
     * list, and stores its id. It returns null if the widget's item list is still empty after
     * loadItems.
     */
    private fun pickItem(widgetSection: SectionWidget, appWidgetId: Int, offset: Int): FeedItem? {
        // An empty underlying section asks FeedUpdater for a refresh. This call still goes on to
        // use whatever widgetSection already holds.
        if (widgetSection.section.items.isEmpty()) FeedUpdater.refreshSection(widgetSection.section, false)
        val lastItemId = FlipboardWidgetManager.prefs.getString("${appWidgetId}ItemId", "")

        if (widgetSection.items.isEmpty()) {
            widgetSection.loadItems()
        }

        val flattenItems = widgetSection.items
        if (flattenItems.isEmpty()) {
            val logger = FlipboardWidgetManager.instance.logger
            if (logger.isEnabled) {
                Log.e(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "flattenItems is empty.")
            }
            return null
        }

        // Neither a missing stored id nor an id that is no longer in the list gives -1, so offset
        // 0 or +1 lands on index 0 or -1. Example: stored id at index 3 of 10 with offset +1 gives
        // index 4; at index 9 with +1 gives 10, which equals size and shows the last item again.
        var index = if (lastItemId == "") -1 else flattenItems.indexOfFirst { it.id == lastItemId }
        index += offset

        // updateWidget only passes offsets -1, 0 and 1, and indexOfFirst returns at most size-1,
        // so index ranges from -2 to size. The two clamping branches cover both ends.
        val item = when {
            index < 0 -> flattenItems.first()
            index == flattenItems.size -> flattenItems.last()
            else -> flattenItems[index]
        }

        // Saving the id makes the next previous/next tap relative to this item.
        // ACTION_WIDGET_REFRESH blanks the key, which restarts from the first item, and onDeleted
        // removes it.
        FlipboardWidgetManager.prefs.edit().putString("${appWidgetId}ItemId", item.id).apply()
        return item
    }

    /**
     * Lists up to four distinct trimmed author names, one per line. Example: authors " A ", "B",
     * "", "A", "C", "D", "E" give "A\nB\nC\nD\n" followed by the truncation text, because
     * joinToString adds the separator before the truncation text. Fewer than five names have no
     * truncation text.
     */
    private fun buildProvenanceText(widgetSection: SectionWidget, context: Context): String {
        val items = widgetSection.items
        if (items.isEmpty()) {
            return ""
        }

        val truncatedText = context.resources.getString(StringIds.widget_provenance_and_more)
        return items.asSequence()
                .map(AuthorNameMapper)
                .filterNot(BlankStringPredicate)
                .distinct()
                .joinToString(separator = "\n", limit = 4, truncated = truncatedText)
    }

    /**
     * Falls back to Medium with -1 dimensions when there is no options bundle. Portrait reads the
     * minimum width and maximum height, and landscape reads the maximum width and minimum height.
     */
    private fun getWidgetSize(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int): WidgetSizeInfo {
        var widgetSize = WidgetSize.Medium
        var widgetWidth = -1
        var widgetHeight = -1

        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        if (options != null) {
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            widgetWidth = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            widgetHeight = options.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            val manufacturer = Build.MANUFACTURER.lowercase()
            val model = Build.MODEL.lowercase()
            // On the listed Sony models the bucket stays Medium whatever the reported size.
            val isSony = manufacturer == "sony" && (model.contains("c660") || model.contains("c650"))
            if (!isSony) {
                // Large needs both width ≥ 430 and height ≥ 480; otherwise height < 155 gives
                // Small. Example: 440×500 is Large, 440×300 is Medium, and 250×110 is Small. A
                // missing height key reads as 0 and so also gives Small.
                when {
                    widgetWidth >= 430 && widgetHeight >= 480 -> {
                        widgetSize = WidgetSize.Large
                    }
                    widgetHeight < 155 -> {
                        widgetSize = WidgetSize.Small
                    }
                }
            }
        }
        return WidgetSizeInfo(widgetSize, widgetWidth, widgetHeight)
    }

    /**
     * Yields null when the item has no author display name; otherwise it yields the trimmed name.
     */
    private object AuthorNameMapper : (FeedItem) -> String? {
        override fun invoke(feedItem: FeedItem): String? = feedItem.primaryItem.authorDisplayName?.trim()
    }

    /**
     * Because the mapper trims first, whitespace-only names arrive empty here and are dropped
     * together with nulls.
     */
    private object BlankStringPredicate : (String?) -> Boolean {
        override fun invoke(text: String?): Boolean = text.isNullOrEmpty()
    }

    /**
     * Each call subscribes on its own and the Disposable is discarded. On error the widget is left
     * unchanged and only SectionErrorLogger runs.
     */
    @SuppressLint("CheckResult")
    private fun loadSectionAndUpdate(context: Context, widgetManager: AppWidgetManager, widgetAction: WidgetAction, appWidgetId: Int) {
        Single.create { emitter: SingleEmitter<SectionWidget> -> fetchSection(context, appWidgetId, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { updateWidget(context, widgetManager, widgetAction, appWidgetId, it) },
                    SectionErrorLogger(sectionId = appWidgetId)
                )
    }

    /**
     * Runs on the IO scheduler. Any exception from getOrCreateWidget becomes onError, so it
     * reaches SectionErrorLogger instead of being thrown on the worker thread.
     */
    private fun fetchSection(context: Context, appWidgetId: Int, emitter: SingleEmitter<SectionWidget>) {
        try {
            val section = FlipboardWidgetManager.instance.getOrCreateWidget(context, appWidgetId)
            emitter.onSuccess(section)
        } catch (e: Exception) {
            emitter.onError(e)
        }
    }

    /**
     * Reports the failure with the app widget id, labelled as sectionId.
     */
    private class SectionErrorLogger(private val sectionId: Int) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // The second argument carries the widget id, so crash reports can tell which widget
            // instance failed.
            CrashReporter.reportThrowable(throwable, "sectionId is $sectionId")
        }
    }

    /**
     * The order of the checks matters. The login and first-launch check comes first, so the sample
     * layout wins even for a loading action, and only after that is ACTION_WIDGET_LOADING turned
     * into the logo layout.
     */
    private fun updateWidget(context: Context, widgetManager: AppWidgetManager, widgetAction: WidgetAction, appWidgetId: Int, widgetSection: SectionWidget) {
        val instanceFlip = FlipboardManager.instance

        if (!instanceFlip.currentUser.isLoggedIn || instanceFlip.isDoFirstLaunch) {
            widgetManager.updateAppWidget(appWidgetId, createSampleViews(context, widgetManager, appWidgetId))
            return
        }

        if (widgetAction === WidgetAction.ACTION_WIDGET_LOADING) {
            widgetManager.updateAppWidget(appWidgetId, createLogoViews(context, widgetManager, appWidgetId))
            return
        }

        // Blanking the stored id makes pickItem start again from the first item, since offset is 0
        // for this action.
        if (widgetAction === WidgetAction.ACTION_WIDGET_REFRESH) {
            FlipboardWidgetManager.prefs.edit().putString("${appWidgetId}ItemId", "").apply()
        }

        val offset = when (widgetAction) {
            WidgetAction.ACTION_NEXT_ITEM -> 1
            WidgetAction.ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }

        val feedItem = pickItem(widgetSection, appWidgetId, offset)
        // When there is no item the widget keeps its previous views. A logged-in user's
        // previous/next tap also asks FeedUpdater to refresh the section.
        if (feedItem == null) {
            if (instanceFlip.currentUser.isLoggedIn && (widgetAction == WidgetAction.ACTION_NEXT_ITEM || widgetAction == WidgetAction.ACTION_PREVIOUS_ITEM)) {
                FeedUpdater.refreshSection(widgetSection.section, false, false, 0)
            }
            return
        }

        val widgetSize = getWidgetSize(context, widgetManager, appWidgetId)

        val intent: Intent?
        val detailSectionLink = feedItem.detailSectionLink
        // Storyboard items with a detail link open through SectionLauncher, and videos open
        // through VideoIntents. Every other item gets a detail intent tagged with the widget
        // extras and the tap type "main".
        when {
            feedItem.isStoryboardSection() && detailSectionLink != null -> {
                intent = SectionLauncher.Factory.fromFeedLinkWithAd(detailSectionLink)
                    .buildIntent(context, "widget", widgetSection.section.sectionId, feedItem.id)
            }
            feedItem.isVideo -> {
                intent = VideoIntents.createVideoIntent(context, widgetSection.section.sectionId, feedItem.moreStoriesSectionLink?.remoteid?.let {
                    // The more-stories section id is passed only when the section's meta has
                    // videoIcon false; otherwise null is passed.
                    if (widgetSection.section.meta.videoIcon) null else it
                }, feedItem.id, feedItem, feedItem.videoUrl, "widget", true, false)
            }
            else -> {
                intent = IntentNavigator.detailIntent(context, feedItem.id, widgetSection.section.sectionId, "widget")
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                intent.putExtra("extra_opened_from_widget", true)
                intent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetSize.size.value)
                intent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "main")
            }
        }

        // This logo intent carries the same extras as the one in createLogoViews.
        val launchIntent = LaunchActivity.createIntent(context, "widget")
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        launchIntent.putExtra("launch_from", "widget")
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widgetSize.size.value)
        launchIntent.putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")

        // These intents differ from each other only by action. The per-widget request code passed
        // to getBroadcast below keeps each widget's buttons separate PendingIntents, so their id
        // extras are not overwritten.
        val prevIntent = Intent(context, this.javaClass)
        prevIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        prevIntent.action = WidgetAction.ACTION_PREVIOUS_ITEM.keyValue

        val nextIntent = Intent(context, this.javaClass)
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        nextIntent.action = WidgetAction.ACTION_NEXT_ITEM.keyValue

        // The else branch covers Medium.
        val layoutRes = when (widgetSize.size) {
            WidgetSize.Large -> LayoutIds.widget_item_large
            WidgetSize.Small -> LayoutIds.widget_item_small
            else -> LayoutIds.widget_item_medium
        }

        val rv = RemoteViews(context.packageName, layoutRes).apply {
            setOnClickPendingIntent(ViewIds.widget_item_content, PendingIntent.getActivity(context, 0, intent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(ViewIds.widget_item_logo, PendingIntent.getActivity(context, 0, launchIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(ViewIds.widget_item_previous, PendingIntent.getBroadcast(context, appWidgetId, prevIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setOnClickPendingIntent(ViewIds.widget_item_next, PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)))
            setTextViewText(ViewIds.widget_item_title, feedItem.title ?: "")
            // setTextOrHide hides the source line when the publisher name is null or blank.
            setTextOrHide(this, ViewIds.widget_item_source, AvatarDrawables.getPublisherName(feedItem))

            val height = widgetSize.height
            if (height > 0) {
                if (widgetSize.size == WidgetSize.Medium || widgetSize.size == WidgetSize.Large) {
                    // Example: height 280 gives (110/55)+17 = 19, and height 170 gives 17. The
                    // Small bucket keeps the layout's title size.
                    val titleSize = ((height - 170) / 55) + 17
                    setTextViewTextSize(ViewIds.widget_item_title, TypedValue.COMPLEX_UNIT_DIP, titleSize.toFloat())
                }
                // This runs after setTextOrHide, so on very short widgets the source stays hidden
                // even when a name exists.
                if (height < 95) {
                    setViewVisibility(ViewIds.widget_item_source, View.GONE)
                }
            }

            // Only the Large layout fills the provenance view, using the author names from
            // buildProvenanceText.
            if (widgetSize.size == WidgetSize.Large) {
                setTextViewText(ViewIds.widget_item_provenance, buildProvenanceText(widgetSection, context))
            }

            @DrawableRes val placeholderDrawable = DrawableIds.widget_placeholder_image
            // The placeholder image and the visible loading indicator are the starting state. The
            // user sees them only if the intermediate push below happens.
            setImageViewResource(ViewIds.widget_item_image, DrawableIds.widget_placeholder_image)
            setViewVisibility(ViewIds.widget_item_loading, View.VISIBLE)

            val displayWidth: Int
            val displayHeight: Int
            val imageWidthOptionName: String
            val imageHeightOptionName: String

            val image = feedItem.availableImage
            val imageObservable = if (image != null && image.hasValidUrl()) {
                val screenWidth = StringUtils.getScreenWidth()
                val screenHeight = StringUtils.getScreenHeight()
                // Orientation here comes from the tablet flags and screen dimensions, not from the
                // configuration that getWidgetSize uses, so the two can choose different option
                // keys.
                val isPortrait = instanceFlip.isNotTablet || (instanceFlip.isTabletMode && screenWidth < screenHeight)
                if (isPortrait) {
                    imageWidthOptionName = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                    imageHeightOptionName = AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                } else {
                    imageWidthOptionName = AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
                    imageHeightOptionName = AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                }
                // Both dimensions are read from the widget options and converted by
                // StringUtils.dpToPx before they are clamped below.
                displayWidth = widgetManager.getAppWidgetOptions(appWidgetId).getInt(imageWidthOptionName)
                displayHeight = widgetManager.getAppWidgetOptions(appWidgetId).getInt(imageHeightOptionName)

                var loadedWidth = StringUtils.dpToPx(displayWidth, context)
                var loadedHeight = StringUtils.dpToPx(displayHeight, context)

                // The image takes at most two thirds of the screen in each direction.
                val maxWidth = if (isPortrait) screenWidth * 2 / 3 else screenHeight * 2 / 3
                val maxHeight = if (isPortrait) screenHeight * 2 / 3 else screenWidth * 2 / 3

                // A value of zero or below, such as a missing option, or one above the cap uses
                // the cap. For example, a 1080×2400 portrait screen caps width at 720 and height
                // at 1600, so a computed width of 900 becomes 720.
                if (loadedWidth <= 0 || loadedWidth > maxWidth) {
                    loadedWidth = maxWidth
                }
                if (loadedHeight <= 0 || loadedHeight > maxHeight) {
                    loadedHeight = maxHeight
                }

                val builder = ImageLoader.createRequestFactory(context).fromImage(image)
                // When the bitmap is already cached the intermediate push is skipped, and the
                // views appear once, with the image, in hideLoadingIndicator.
                if (!builder.isCached(loadedWidth, loadedHeight)) {
                    // Show whatever text we have now, while the image load is happening in the background.
                    widgetManager.updateAppWidget(appWidgetId, this)
                }
                // A loaded bitmap is written into this RemoteViews. A load error is replaced by
                // the placeholder and an empty stream, so the chain still completes.
                builder.noFade()
                    .asBitmap(loadedWidth, loadedHeight)
                    .doOnNext(WidgetBitmapSetter(remoteViews = this))
                    .onErrorResumeNext { _: Throwable -> showPlaceholderImage(this, ViewIds.widget_item_image, placeholderDrawable) }
            } else {
                showPlaceholderImage(this, ViewIds.widget_item_image, placeholderDrawable)
            }

            // doFinally runs on completion or error in both branches. It hides the loading
            // indicator and pushes the final RemoteViews; in the placeholder branch this happens
            // at once, because the empty stream completes immediately.
            imageObservable
                .doOnError(ImageErrorLogger)
                .doFinally { hideLoadingIndicator(this, widgetManager, appWidgetId) }
                .subscribe(NoOpConsumer<Bitmap>())
        }
    }

    /**
     * Sets the drawable and returns an empty stream, so callers finish the chain without emitting
     * a bitmap.
     */
    private fun showPlaceholderImage(remoteViews: RemoteViews, @IdRes imageViewId: Int, @DrawableRes drawableRes: Int): Observable<Bitmap> {
        remoteViews.setImageViewResource(imageViewId, drawableRes)
        return Observable.empty<Bitmap>()
    }

    /**
     * Only changes the RemoteViews object. The bitmap reaches the screen when hideLoadingIndicator
     * calls updateAppWidget.
     */
    private class WidgetBitmapSetter(private val remoteViews: RemoteViews) : Consumer<Bitmap> {
        override fun accept(bitmap: Bitmap) {
            remoteViews.setImageViewBitmap(ViewIds.widget_item_image, bitmap)
        }
    }

    /**
     * Logs at debug level under the bare FlipLogger tag for the main logger, or under the tag plus
     * the logger name otherwise.
     */
    private object ImageErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            val logger = FlipboardWidgetManager.instance.logger
            if (logger.isEnabled) {
                Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "widget image onError")
            }
        }
    }

    /**
     * This is the final push for the item layout, with whatever image was set by then.
     */
    private fun hideLoadingIndicator(rv: RemoteViews, widgetManager: AppWidgetManager, appWidgetId: Int) {
        rv.setViewVisibility(ViewIds.widget_item_loading, View.GONE)
        widgetManager.updateAppWidget(appWidgetId, rv)
    }

    /**
     * Sets the text even when it is null or blank, then shows the view only when the text has a
     * non-blank character.
     */
    private fun setTextOrHide(rv: RemoteViews, @IdRes textViewId: Int, text: CharSequence?) {
        rv.setTextViewText(textViewId, text)
        if (text.isNullOrBlank()) {
            rv.setViewVisibility(textViewId, View.GONE)
        } else {
            rv.setViewVisibility(textViewId, View.VISIBLE)
        }
    }

    // region Methods proxied from AppWidgetProvider:

    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        // Each id is loaded and drawn on its own with the default action, which shows the stored
        // item again.
        for (appWidgetId in ids) {
            loadSectionAndUpdate(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, appWidgetId)
        }
    }

    /**
     * Resumes FlipboardWidgetManager after the base class handles the enable broadcast.
     */
    public override fun onEnabled(context: Context?) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "onEnabled")
        }
        super.onEnabled(context)
        FlipboardWidgetManager.instance.resume()
    }

    public override fun onDisabled(context: Context) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "onDisabled")
        }
        super.onDisabled(context)
    }

    /**
     * Removes both per-widget preference keys for each deleted id, then hands the ids to
     * FlipboardWidgetManager.
     */
    public override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val logger = FlipboardWidgetManager.instance.logger
        if (logger.isEnabled) {
            Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "onDeleted")
        }
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            FlipboardWidgetManager.prefs.edit().remove("${appWidgetId}Section").apply()
            FlipboardWidgetManager.prefs.edit().remove("${appWidgetId}ItemId").apply()
        }
        FlipboardWidgetManager.instance.removeWidgets(appWidgetIds)
    }

    /**
     * A resize changes the size bucket and text sizes, so the widget is rebuilt through onUpdate,
     * with its default action.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * The custom actions are handled here directly. Anything else goes to the AppWidgetProvider
     * base class, which sends standard broadcasts on to onUpdate, onDeleted and the other
     * callbacks.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {

            val logger = FlipboardWidgetManager.instance.logger
            if (logger.isEnabled) {
                Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, "onReceived, $intent")
            }

            val action = when (intent.action) {
                WidgetAction.ACTION_NEXT_ITEM.keyValue -> WidgetAction.ACTION_NEXT_ITEM
                WidgetAction.ACTION_PREVIOUS_ITEM.keyValue -> WidgetAction.ACTION_PREVIOUS_ITEM
                WidgetAction.ACTION_WIDGET_REFRESH.keyValue -> WidgetAction.ACTION_WIDGET_REFRESH
                WidgetAction.ACTION_WIDGET_LOADING.keyValue -> WidgetAction.ACTION_WIDGET_LOADING
                else -> WidgetAction.ACTION_WIDGET_DEFAULT
            }

            if (action === WidgetAction.ACTION_WIDGET_DEFAULT) {
                // Records a breadcrumb with the unrecognised or standard action before handing the
                // intent to the base class.
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action ?: ""}")
                try {
                    // Exceptions from the base class dispatch are reported instead of being
                    // allowed to escape the receiver.
                    super.onReceive(context, intent)
                } catch (e: Exception) {
                    CrashReporter.reportThrowable(e)
                }
            } else {
                // A NullPointerException from getInstance is reported, and the update is skipped
                // because widgetManager becomes null.
                val widgetManager = try {
                    AppWidgetManager.getInstance(context)
                } catch (e: NullPointerException) {
                    CrashReporter.reportThrowable(IllegalArgumentException("AppWidgetManager maybe null", e))
                    null
                }
                // Widget ids come from the EXTRA_APPWIDGET_IDS extra that the button intents set.
                // Without it no widget is redrawn.
                val appWidgetIds = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                if (widgetManager != null && appWidgetIds != null) {
                    appWidgetIds.forEach { loadSectionAndUpdate(context, widgetManager, action, it) }
                }

                // A previous/next tap opens the widget settings screen for as long as the
                // update-interval preference key has never been stored.
                if (action == WidgetAction.ACTION_PREVIOUS_ITEM || action == WidgetAction.ACTION_NEXT_ITEM) {
                    if (!FlipboardWidgetManager.prefs.contains("pref_key_widget_update_interval_millis")) {
                        FLPreferenceActivity.start(context, FLPreferenceActivity.TargetScreen.Widget)
                    }
                }
            }
        } else {
            // Both null cases are reported with their values in the message, and nothing else
            // happens.
            CrashReporter.reportThrowable(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
        }
    }

    // endregion
}
