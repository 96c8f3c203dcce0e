/*
 * Receives content shared from another app or tab and lets the user flip it into magazines.
 * onCreate reads the intent extras, turns an attached stream into a cached file path, a web URL or
 * plain text, then keeps the first URL found in the shared text. A logged-out user must sign in
 * first, and the login callback resumes through startSharing. shareFromSection then reuses a
 * matching item from the section or builds a new FeedItem, and the companion shareItem shows
 * either the legacy bottom sheet or a ZentaFenDialog, depending on a feature flag. Dismissing
 * either UI finishes the activity with no transition animation.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.data.models.Magazine
import app.zentafen.ZentaFenDialog
import app.zentafen.FlipListener
import flipboard.gui.CustomToast
import flipboard.gui.ShareToMagazineSheet
import flipboard.gui.board.GalleNexHelper
import flipboard.gui.board.MagazineUiHelper
import flipboard.io.TargetedInviteManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLogger
import app.startup.SectionTextFormatter
import app.startup.SignInManager
import helpers.UriUtils
import okio.buffer
import okio.sink
import okio.source
import res.R
import app.settings.FeatureSettingsFragment
import com.flipboard.bottomsheet.OnSheetDismissedListener
import util.HtmlUtils
import dk.StringUtils
import usage.UsageTracker
import util.RxUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {
    /**
     * Finishes the activity once the bottom sheet is dismissed. It removes itself afterwards, so
     * each listener fires for one dismissal only.
     */
    class SheetHiddenListener(
        private val activity: ShareActivity
    ) : OnSheetDismissedListener {
        override fun onDismissed(
            bottomSheetLayout: BottomSheetLayout,
        ) {
            activity.finish()
            activity.overridePendingTransition(0, 0)
            bottomSheetLayout.removeOnSheetDismissedListener(this)
        }
    }

    companion object {
        /**
         * Static entry point that the login callback in onCreate uses to resume sharing after
         * sign-in. It passes its arguments straight to the activity's shareFromSection.
         */
        @JvmStatic
        fun startSharing(
            activity: ShareActivity,
            section: Section?,
            nonUrlText: String?,
            url: String?,
            referUrl: String?,
            navFrom: String?,
        ) {
            activity.shareFromSection(section, nonUrlText, url, referUrl, navFrom)
        }

        /**
         * An item with no sourceURL only gets a "cannot share" toast. Otherwise
         * FeatureSettingsFragment.isLegacyFlipUi chooses between the bottom-sheet flow and the
         * ZentaFenDialog flow.
         */
        private fun shareItem(
            activity: ShareActivity,
            section: Section?,
            item: FeedItem,
            navFrom: String?,
        ) {
            if (item.sourceURL != null) {
                if (FeatureSettingsFragment.isLegacyFlipUi) {
                    // The sheet gets closeCanvas as its close callback and openCanvas as its share
                    // listener, so it can dismiss or expand the activity's bottom sheet.
                    val openCanvas = { showSheet(activity) }
                    val closeCanvas = { hideSheet(activity) }
                    val shareSheet = ShareToMagazineSheet(
                        activity,
                        section,
                        item,
                        null,
                        navFrom,
                        closeCanvas,
                        false
                    )
                    shareSheet.setShareListener(openCanvas)
                    // Hides the keyboard whenever the sheet leaves EXPANDED, and unregisters
                    // itself once the sheet is HIDDEN, so listeners from earlier shares don't pile
                    // up.
                    activity.bottomSheetLayout.addOnSheetStateChangeListener(
                        object : BottomSheetLayout.OnSheetStateChangeListener {
                            override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                                if (state != BottomSheetLayout.State.EXPANDED) {
                                    RxUtils.hideKeyboard(activity.bottomSheetLayout)
                                }
                                // 关闭时从监听器移除自身
                                if (state == BottomSheetLayout.State.HIDDEN) {
                                    activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                                }
                            }
                        })
                    // post puts attachFlipUi on the layout's message queue, so the sheet is
                    // attached after this call returns rather than during it.
                    activity.bottomSheetLayout.post(
                        runnableForBottomSheetLayout(activity, shareSheet)
                    )
                } else {
                    // authorUserName is never assigned, so the author name is null whenever the
                    // item has no flipAttributionItem.
                    var authorUserName: String? = null
                    val sectionId = section?.sectionId
                    val flipUtmTerm = sectionId
                    val sourceURL = item.sourceURL

                    // The item's plainText is used as the social text; when it is null, the
                    // primary item's plainText is used instead. The section id is passed both as
                    // the UTM term and as fromSectionId.
                    val dialog: ZentaFenDialog = zentaFenDialog(
                        sourceURL, object : FlipListener {
                            // Closing the dialog also closes this activity, with no exit
                            // animation.
                            override fun onDismissed() {
                                activity.finish()
                                activity.overridePendingTransition(0, 0)
                            }

                            // Each selected magazine gets a recorded flip, a feed refresh if the
                            // user already has its section, a bump to the local flip count, a
                            // usage event and a toast. The ad metric below is tracked once per
                            // callback, not once per magazine, and it is tracked even when the
                            // list is empty.
                            override fun onMagazinesSelected(magazines: List<Magazine>, frictionless: Boolean, modalSeconds: Int) {
                                var magazine: Magazine
                                for (next in magazines) {
                                    magazine = next

                                    TargetedInviteManager.recordFlip(magazine.remoteId)
                                    val fm: FlipboardManager = FlipboardManager.instance
                                    val magazineSection: Section? = fm.currentUser.findSection(magazine.sectionId)
                                    if (magazineSection != null) {
                                        FeedUpdater.updateFeed(
                                            magazineSection,
                                            false,
                                            false
                                        )
                                    }

                                    fm.currentUser.adjustLocalFlipCount(true)

                                    trackFlipSubmitEvent(magazine, section, item, navFrom, frictionless, modalSeconds)
                                    CustomToast.showErrorToastOnActivity(
                                        activity,
                                        String.format(
                                            activity.getString(
                                                R.string.flipped_into_format
                                            ),
                                            magazine.title
                                        )
                                    )
                                }

                                val s: Ad? = item.flintAd
                                if (s != null) {
                                    s.metricValues?.let {
                                        AdManager.trackAdMetric(
                                            it.flip,
                                            s,
                                            true,
                                            false
                                        )
                                    }
                                }
                            }

                            // Opens the magazine-creation options. Their activity result goes
                            // through deliverResult, which hands the new magazine id to the
                            // dialog's callback.
                            override fun onGalleNex(onCreatedCallback: Function1<String, Unit>) {
                                MagazineUiHelper.showGalleNexOptions(
                                    activity, false, navFrom.orEmpty(), sectionId,
                                ) { requestCode, resultCode, data ->
                                    deliverResult(
                                        onCreatedCallback,
                                        requestCode,
                                        resultCode,
                                        data
                                    )
                                }
                            }

                            private fun deliverResult(onCreatedCallback: Function1<String, Unit>, requestCode: Int, resultCode: Int, intent: Intent?) {
                                // Only result code 1338 with RESULT_OK delivers the new magazine
                                // id. Any other result leaves the callback uninvoked.
                                if (requestCode == 1338 && resultCode == android.app.Activity.RESULT_OK) {
                                    intent!!.getStringExtra("magazine_id")?.let(onCreatedCallback)
                                }
                            }
                        }, item.availableImage
                            ?.largestAvailableUrl, item.strippedTitle, item.flipAttributionItem
                            ?.authorImage
                            ?.largestAvailableUrl, onGetAuthorName(item, authorUserName), onGetSource(
                            activity, item
                        ), flipUtmTerm, item.type, if (item.plainText != null) item.plainText else item.primaryItem
                            .plainText, item.socialActivityId, item.service, item.dateCreated
                    )
                    dialog.show(activity.supportFragmentManager, "FlipDialog")
                }
            } else {
                activity.toastHelper.showPrimary(
                    activity.getString(
                        R.string.cannot_share_content
                    )
                )
            }
        }

        /**
         * Prefers the display name of the flip attribution's author and otherwise falls back to
         * the name passed in, which is always null at its only call site.
         */
        private fun onGetAuthorName(feedItem: FeedItem, authorUserName: String?): String? {
            val flipAttributionItem = feedItem.flipAttributionItem
            return if (flipAttributionItem != null) flipAttributionItem.authorDisplayName else authorUserName
        }

        /**
         * Uses the author section link's title, or the source domain when that title is null, and
         * joins it with the item's author display name through SectionTextFormatter.
         */
        private fun onGetSource(activity: ShareActivity, item: FeedItem): String? {
            var title = item.authorSectionLink?.title
            if (title == null) {
                title = item.sourceDomain
            }
            return SectionTextFormatter.joinWithSeparator(activity, title, item.authorDisplayName)
        }

        /**
         * Maps the positional values onto the dialog's named arguments. The third argument is
         * always the constant "flipboard".
         */
        private fun zentaFenDialog(
            sourceURL: String?,
            flipListener: FlipListener,
            imageURL: String?,
            title: String?,
            authorImageURL: String?,
            authorName: String?,
            source: String?,
            flipUtmTerm: String?,
            type: String?,
            socialText: String?,
            socialActivityId: String?,
            service: String?,
            dateCreated: Long,
        ): ZentaFenDialog {
            return ZentaFenDialog.createWithArguments(
                sourceURL,
                flipListener,
                "flipboard",
                itemThumbnail = imageURL,
                itemTitle = title,
                flipAttributionAvatar = authorImageURL,
                flipAttributionName = authorName,
                itemAttributionName = source,
                fromSectionId = flipUtmTerm,
                itemType = type,
                itemText = socialText,
                itemSocialId = socialActivityId,
                itemService = service,
                dateCreated = dateCreated
            )
        }

        /**
         * Builds a usage event for one magazine flip, carrying the frictionless flag and modal
         * time from the dialog, and submits it.
         */
        private fun trackFlipSubmitEvent(magazine: Magazine, section: Section?, item: FeedItem, navFrom: String?, frictionless: Boolean, modalSeconds: Int) {
            GalleNexHelper.zentaFenUsageEvent(magazine, false, section, item, navFrom.orEmpty(), frictionless, modalSeconds)
                .submit(true)
        }

        private fun hideSheet(activity: ShareActivity) {
            activity.bottomSheetLayout.dismissSheet()
        }

        private fun showSheet(activity: ShareActivity) {
            activity.bottomSheetLayout.expandSheet()
        }

        /**
         * Sets the peek translation to zero and registers the dismiss listener before showing the
         * sheet view, so closing the sheet always ends the activity.
         */
        private fun attachFlipUi(activity: ShareActivity, flipUi: ShareToMagazineSheet) {
            activity.bottomSheetLayout.setPeekSheetTranslation(0.0f)
            activity.bottomSheetLayout.addOnSheetDismissedListener(
                SheetHiddenListener(
                    activity
                )
            )
            activity.bottomSheetLayout.showWithSheetView(flipUi.getView())
        }

        private fun runnableForBottomSheetLayout(activity: ShareActivity, flipUi: ShareToMagazineSheet): Runnable {
            return Runnable { attachFlipUi(activity, flipUi) }
        }
    }

    /**
     * Instance form that passes this activity to the companion's shareItem.
     */
    private fun shareItem(
        section: Section?,
        item: FeedItem,
        navFrom: String?,
    ) {
        val activity: ShareActivity = this
        ShareActivity.Companion.shareItem(activity, section, item, navFrom)
    }

    /**
     * Reports the fixed screen name "share".
     */
    public override fun getScreenName(): String {
        return "share"
    }

    /**
     * Both paths are made canonical first, so ".." segments and symlinks can't escape the
     * comparison. Appending the separator stops a sibling such as /data/app2 from matching
     * /data/app. If either path can't be resolved, the IOException is treated as "inside", so the
     * file is not shared.
     */
    private fun isInsideAppDataDir(path: String): Boolean {
        return try {
            val dataDir = File(applicationInfo.dataDir).canonicalPath
            val target = File(path).canonicalPath
            target == dataDir || target.startsWith(dataDir + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    /**
     * With a URL, the section item whose own or primary sourceURL matches is reused; otherwise a
     * new item carries the URL and referUrl, and referUrl is applied only in that case. Without a
     * URL, nonUrlText (a file path or URI string) becomes the sourceURL of a new item of type
     * "image".
     */
    private fun shareFromSection(
        section: Section?,
        nonUrlText: String?,
        sourceURL: String?,
        referUrl: String?,
        navFrom: String?,
    ) {
        val item: FeedItem
        if (sourceURL != null) {
            item = section?.items
                ?.firstOrNull {
                    it.sourceURL == sourceURL || it.primaryItem.sourceURL == sourceURL
                }
                ?: FeedItem().apply {
                    this.sourceURL = sourceURL
                    this.referUrl = referUrl
                }
        } else {
            item = FeedItem().apply {
                this.sourceURL = nonUrlText
                this.type = "image"
            }
        }
        shareItem(section, item, navFrom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate may already have finished the activity, so nothing more is set up in
        // that case.
        if (isFinishing) return

        // With no extras there is nothing to share, and the method returns before any UI is set
        // up.
        val extras = intent.extras ?: return

        // The bottom sheet is enabled before the content is set. A blank View, a transparent
        // background and no view transformer mean only the sheet is visible.
        setBottomSheetEnabled(true)

        setContentView(View(this))
        bottomSheetLayout.setBackgroundColor(0)
        bottomSheetLayout.setDefaultViewTransformer(null)

        var section: Section? = null
        // The section is looked up only when its id extra is present; findSection may still return
        // null.
        if (extras.containsKey("extra_section_id")) {
            val currentUser = FlipboardManager.instance.currentUser
            val sectionId = extras.getString("extra_section_id")

            section = currentUser.findSection(sectionId)
        }

        // Defaults to "other_app" when the navigating-from extra is missing
        val navFrom = extras.getString(
            "flipboard.extra.navigating.from", "other_app"
        )
        // A share from a custom tab is tracked like a share from another app, even when navFrom
        // differs.
        val fromCustomTab = extras.getBoolean("flipboard.extra.from.custom.tab", false)

        val referUrl = extras.getString("flipboard.extra.refer.url")

        // EXTRA_TEXT may be free text that contains a URL. The stream extra is used only when it
        // is actually a Uri.
        var sourceURL: String? = extras.getString(Intent.EXTRA_TEXT)
        val rawStreamURI: Any? = extras.get(Intent.EXTRA_STREAM)
        val uri = if (rawStreamURI is Uri) rawStreamURI else null
        // Every log call below uses the plain tag for the main logger and appends the logger's
        // name for any other logger.
        val log: FlipLogger = FlipboardActivity.log
        if (log.isEnabled) {
            Log.i(
                if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                "User wants to share this text: $sourceURL"
            )
        }
        if (log.isEnabled) {
            Log.i(
                if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                "and these are the extras: $extras"
            )
        }

        // Track share to Flipboard events
        if (fromCustomTab || "other_app" == navFrom) {
            // remoteId is null when no section was found, and the event is submitted anyway.
            val remoteId = section?.remoteId
            UsageTracker.shareToFlipboardEvent(remoteId, navFrom).submit()
        }

        var nonUrlText: String? = null
        // user shared an image, text document, or unformatted text.
        if (uri != null) {
            if (log.isEnabled) {
                Log.i(
                    if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                    "User wants to share this URI: $uri"
                )
            }
            // The resolved path may be a local file path, a web URL or null, and each case takes
            // its own branch below. fileUriPath is set only for file: URIs, so the raw URI path is
            // checked too, not just the resolved one.
            val imagePathFromUri: String? = UriUtils.imagePathFromUri(uri, this)
            val fileUriPath: String? = if ("file".equals(uri.scheme, ignoreCase = true)) uri.path else null
            val isLocalPath = imagePathFromUri != null &&
                !imagePathFromUri.startsWith("http://") && !imagePathFromUri.startsWith("https://")
            // A refused file leaves nonUrlText null and sourceURL as the EXTRA_TEXT, so the share
            // goes on only if that text holds a URL.
            if ((fileUriPath != null && isInsideAppDataDir(fileUriPath)) ||
                (isLocalPath && isInsideAppDataDir(imagePathFromUri!!))
            ) {
                // Files from the app's own data directory are not shared
                if (log.isEnabled) {
                    Log.i(
                        if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                        "Not sharing a file from the app data directory: $uri"
                    )
                }
            } else if (imagePathFromUri == null) {
                // Copy the shared stream into a cache file
                try {
                    // The stream is copied to a fixed cache file name, so every share overwrites
                    // the previous copy. nonUrlText is set only after writeAll completes. Any
                    // exception is logged and leaves nonUrlText null, which leads to the "cannot
                    // share" toast below unless the text holds a URL.
                    val openFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                    val buffer = ParcelFileDescriptor.AutoCloseInputStream(openFileDescriptor).source().buffer()
                    buffer.use { source ->
                        val file = File(cacheDir, "temp_file")
                        val sink = file.sink().buffer()
                        sink.use { file_sink ->
                            file_sink.writeAll(source)
                            nonUrlText = file.absolutePath
                        }
                    }
                } catch (e: Exception) {
                    FlipLogger.defaultLogger
                        .logException(e)
                }
            } else if (imagePathFromUri.startsWith("http://") || imagePathFromUri.startsWith("https://")) {
                // the resolved path is a web URL
                sourceURL = imagePathFromUri
            } else {
                // A local path that is neither refused nor a web URL is handled as either a text
                // file or an image.
                val file = File(imagePathFromUri)
                // if text/plain just consolidate to one text string
                val mimeType = HtmlUtils.getMimeType(file)
                if (mimeType != null && mimeType.equals("text/plain", ignoreCase = true)) {
                    if (log.isEnabled) {
                        Log.i(
                            if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                            "User wants to share a text file, trying to read it: $imagePathFromUri"
                        )
                    }
                    // A single read fills at most 10000 chars. If the buffer comes back full, the
                    // last char becomes an ellipsis to mark the cut. For a 25000-char file, that
                    // gives the first 9999 chars plus '…'. The text then replaces sourceURL and is
                    // scanned for URLs below.
                    val textbuffer = CharArray(10000)
                    var text: BufferedReader? = null
                    try {
                        try {
                            text = BufferedReader(FileReader(file))
                            if (text.read(textbuffer, 0, 10000) == 10000) textbuffer[9999] = '\u2026'
                        } finally {
                            text?.close()
                        }
                    } catch (e: IOException) {
                        FlipLogger.defaultLogger
                            .logException(e)
                    }
                    sourceURL = String(textbuffer)
                } else {
                    if (log.isEnabled) {
                        Log.i(
                            if (log === FlipLogger.main) FlipLogger.Companion.tag else FlipLogger.Companion.tag + ": " + log.name,
                            "User wants to share this image: $imagePathFromUri"
                        )
                    }
                    // The non-legacy dialog gets the original URI string, while the legacy sheet
                    // gets the resolved file path.
                    nonUrlText = if (!FeatureSettingsFragment.isLegacyFlipUi) {
                        uri.toString()
                    } else {
                        imagePathFromUri
                    }
                }
            }
        }
        // Take the first URL found in the text
        val runlets: Set<String>? = sourceURL?.let {
            // Only the first element of the returned set is kept, and any other URLs in the text
            // are ignored.
            StringUtils.getUrlsFromText(it, 0)
        }
        val runlet: String? = runlets?.firstOrNull()
        // With neither a URL nor a local file there is nothing to flip, so the user gets a toast
        // and the activity closes.
        if (runlet == null && nonUrlText == null) {
            toastHelper.showPrimary(getString(R.string.cannot_share_content))
            finish()
            return
        }
        // The values are copied into vals so the login callback shares exactly what was resolved
        // here. After a successful login, sharing resumes on this same activity; any other result
        // finishes it. The return stops sharing from starting before login.
        if (FlipboardManager.instance.currentUser.isLoggedOut) {
            val finalSection = section
            val finalImagePath = nonUrlText
            val finalSourceURL = runlet
            AccountLoginActivity.Companion.startForResult(
                this,
                "flip_compose",
                ArgumentPage(null)
            ) {
                if (it.isSuccess) {
                    ShareActivity.Companion.startSharing(
                        this@ShareActivity,
                        finalSection,
                        finalImagePath,
                        finalSourceURL,
                        referUrl,
                        navFrom
                    )
                } else {
                    finish()
                }
            }
            return
        }
        // A logged-in user goes straight to building the item and showing the flip UI.
        shareFromSection(section, nonUrlText, runlet, referUrl, navFrom)
    }
}
