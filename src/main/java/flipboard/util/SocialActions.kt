/*
 * Groups the social actions that act on feed items, sections, comments and authors: sharing,
 * liking, flipping into magazines, removing items, blocking, muting, reporting and login prompts.
 * Most entry points first check a precondition, such as network state, a logged-in account,
 * pending account details or group membership. They then either show an AlertDialogFragment whose
 * listener carries the action on, or call the flap client and handle the outcome in a callback or
 * Rx chain. Share-target usage counts are shared state: recordShareUsage writes them into
 * manager.preferences under usageKey, and the shareOrder comparator reads them back to order the
 * share sheet. The like flows set the item's liked flag before the request and set it back when
 * the request fails or needs a service login.
 */
package flipboard.util

import flipboard.gui.board.submitMagazineEditEvent
import android.util.Log
import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import flipboard.gui.SocialCardLabels
import app.startup.MagazineActions
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import app.startup.IntentNavigator
import app.startup.MagazineHelper
import res.StringIds
import dialogs.DialogListenerAdapter
import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import util.PendingIntentCompat
import util.RxUtils
import dk.StringFormatter
import dk.StringUtils
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ArgumentPage
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.gui.ShareToMagazineSheet
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.ConfigManager
import flipboard.service.ConfigServiceRegistry
import flipboard.service.ServiceLoginLauncher
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import common.ActivityBinder
import app.startup.BriefingIntents
import app.startup.CrashReporter
import app.startup.FlipboardUiUtils
import common.MagazineItemActions
import app.startup.SectionTextFormatter
import app.startup.UserCommsManager
import app.startup.SignInManager
import app.settings.FeatureSettingsFragment
import app.zentafen.ZentaFenDialog
import dialogs.AlertDialogFragment
import share.ShareHelper
import app.community.JoinGroupPrompt
import app.messaging.NoOpConsumer
import app.messaging.ObservableBinder
import json.JsonUtil
import usage.UsageTracker
import java.lang.ref.WeakReference
import java.util.Arrays

object SocialActions {
    /**
     * Logger used by ShareCallback and by the like observers in likeWithService; its messages are
     * written only when isEnabled is true.
     */
    val logger = FlipLogger.create("SocialActions")

    val manager = FlipboardManager.instance

    /**
     * Result callback for the flap share request that removeItemFromFlow sends. Success logs the
     * item, submits a share usage event carrying nav_from and possibly a success alert. Failure
     * logs and toasts the service's share action label. It holds the activity so both outcomes can
     * give feedback on screen.
     */
    class ShareCallback internal constructor(
        private val item: FeedItem,
        private val section: Section,
        private val service: ConfigService,
        private val navFrom: String,
        private val activity: FlipboardActivity
    ) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = logger
            if (log.isEnabled) {
                // The main logger writes under the bare tag; any other logger appends its own
                // name, as in "tag: SocialActions". The same pattern recurs throughout this file.
                Log.i(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "successfully shared ${item.id}")
            }
            // A section item is recorded in the section category and gets its section remoteid as
            // the method; any other item uses the item category with no method.
            val event = UsageTracker.create(if (item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
            if (item.isSection()) {
                event[UsageEvent.CommonEventData.method] = item.section?.remoteid
            }
            event[UsageEvent.CommonEventData.nav_from] = navFrom
            event.submit(true)
            // Only services that define a past-tense share title get the marked-as-shared
            // feedback; a null title means success shows nothing. The action is posted to the main
            // thread because the callback may not arrive there.
            val s = service.pastTenseShareAlertTitle()
            if (s != null) {
                FlipboardManager.instance.runOnMainThread(MarkAsSharedAction(activity, s, item))
            }
        }

        override fun onError(message: String) {
            val log = logger
            if (log.isEnabled) {
                Log.w(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "failed to share ${item.id}: $message")
            }
            CustomToast.showToastOnActivity(activity, SocialCardLabels.getShareActionLabel(activity, service))
        }

    }

    /**
     * Records the outcome of promoting an item to a magazine cover. Both paths log through
     * MagazineHelper.log and submit the same change_cover edit event, passing 1 on success and 0
     * on failure.
     */
    class CoverPromoteCallback internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData, private val navFrom: String) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "item has been successfully promoted to cover: $result")
            }
            submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, data, navFrom, 1)
        }

        override fun onError(message: String) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "promoting to cover has failed: $message")
            }
            submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, data, navFrom, 0)
        }

    }

    /**
     * Both outcomes submit the same delete edit event, 1 on success and 0 on failure; on success
     * the section's next refresh is forced and the local flip count goes down.
     */
    class RemoveItemCallback internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData, private val navFrom: String) : FlapClient.FlapCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            section.setForceRefresh(true)
            FlipboardManager.instance.user.adjustLocalFlipCount(false)
            submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, data, navFrom, 1)
        }

        override fun onError(message: String) {
            submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, data, navFrom, 0)
        }
    }

    /**
     * Dialog listener that showMuteProfilePrompt attaches. Only the positive button acts, muting
     * the author behind the stored section link; negative and cancel keep the adapter's defaults.
     */
    class SectionLinkDialogListener constructor(private val mItem: FeedSectionLink) : DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            FlipboardManager.instance.user.muteAuthor(mItem)
        }
    }

    /**
     * Listener for the vote login prompt: confirming opens the profile screen with "social_card"
     * as its origin.
     */
    class SocialCardDialogListener constructor(private val activity: FlipboardActivity) : DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            IntentNavigator.openProfile(activity, "social_card")
        }
    }

    /**
     * Rx consumer for a (source URL, other) pair. A non-null first element overwrites
     * item.sourceURL, and a null one leaves the existing URL. Either way the share sheet opens,
     * with a null navFrom turned into an empty string and i used as the sheet's prompt resource.
     */
    internal class SourceUrlConsumer<T> constructor(private val item: FeedItem, private val activity: FlipboardActivity?, private val section: Section?, private val navFrom: String?, private val i: Int) : Consumer<Any> {
        fun onSourceUrlPair(pair: Pair<String?, String>) {
            val s = pair.first
            s?.let { item.sourceURL = it }
            shareItemWithSheet(activity, item, section, navFrom.orEmpty(), i)
        }

        override fun accept(o1: Any) {
            // The unchecked cast means anything other than a Pair arriving here throws
            // ClassCastException.
            this.onSourceUrlPair(o1 as Pair<String?, String>)
        }
    }

    /**
     * Callback for removeItem(activity, item, section). Success forces the section's next refresh,
     * posts an ItemHiddenEvent (carrying the magazine_item_removed message) to the user's
     * muteEvents on the main thread, and adjusts the local flip count as RemoveItemCallback does.
     * Failure toasts an error, also from the main thread.
     */
    class MagazineRemoveCallback internal constructor(private val section: Section, private val item: FeedItem, private val activity: FlipboardActivity) : FlapClient.FlapCallback<Map<String, Any>> {
        private fun showRemoveError(activity: FlipboardActivity) {
            activity.toastHelper.showWithIcon(0, activity.resources.getString(StringIds.magazine_remove_item_error))
        }

        private fun notifyItemSaved(item: FeedItem) {
            FlipboardManager.instance.user.muteEvents.send(UserSession.ItemHiddenEvent(item, StringIds.magazine_item_removed))
        }

        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "item succesfully removed from magazine: $result")
            }
            section.setForceRefresh(true)
            FlipboardManager.instance.runOnMainThreadNow({ notifyItemSaved(item) })
            FlipboardManager.instance.user.adjustLocalFlipCount(false)
        }

        override fun onError(message: String) {
            val log = MagazineHelper.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLogger.main) FlipLogger.tag else "${FlipLogger.tag}: ${log.name}", "failure removing item from magazine: $message")
            }
            manager.runOnMainThreadNow({ showRemoveError(activity) })
        }

    }

    /**
     * The comparator given to the share sheet. It delegates to compareShareTargets so the targets
     * picked most often sort first.
     */
    private val shareOrder = Comparator<IntentPickerSheetView.ActivityInfo> { left, right ->
        compareShareTargets(left, right)
    }

    private fun collapseSheet(activity: FlipboardActivity) {
        activity.bottomSheetLayout.dismissSheet()
    }

    /**
     * Orders two share targets by how often each was picked, using the counts recordShareUsage
     * stores under usageKey. Targets never used fall back to alphabetical order by label.
     * Otherwise the count sorts descending. Examples: 3 vs 0 returns -1, so left comes first. 0 vs
     * 2 returns 2.compareTo(0) = 1, so right comes first. 4 vs 4 returns 0 and the two compare
     * equal.
     */
    private fun compareShareTargets(
        left: IntentPickerSheetView.ActivityInfo,
        right: IntentPickerSheetView.ActivityInfo
    ): Int {
        val timesUsed1 = manager.preferences.getInt(usageKey(left), 0).toLong()
        val timesUsed2 = manager.preferences.getInt(usageKey(right), 0).toLong()
        return if (timesUsed1 <= 0 && timesUsed2 <= 0) {
            left.label.compareTo(right.label)
        } else if (timesUsed1 > timesUsed2) {
            -1
        } else {
            timesUsed2.compareTo(timesUsed1)
        }
    }

    private fun hideSheet(activity: FlipboardActivity) {
        activity.bottomSheetLayout.expandSheet()
    }

    /**
     * Sends the removal to the server with RemoveItemCallback reporting the edit event. It does
     * not wait for the answer: the item leaves section.items at once, and ItemsRefreshed is posted
     * so views redraw without it.
     */
    fun removeItem(
        item: FeedItem,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String
    ) {
        MagazineItemActions.removeItemFromMagazine(
            section,
            item,
            RemoveItemCallback(section, navMethod, navFrom)
        )

        section.items.remove(item)
        section.postItemEvent(Section.SectionItemEvent.ItemsRefreshed())
    }

    /**
     * Variant that leaves the local item list alone. MagazineRemoveCallback forces a refresh and
     * emits an ItemHiddenEvent only once the server confirms.
     */
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        MagazineItemActions.removeItemFromMagazine(section, item, MagazineRemoveCallback(section, item, activity))
    }

    /**
     * Builds the share choices for the item's service. The only choice added is the service's
     * primary share button, which sends the item to the section through flapClient.share, with
     * ShareCallback handling the result. A service without a primary share title leaves the list
     * empty, so nothing happens. requireLoginForShare calls this once an account for the service
     * exists.
     */
    fun removeItemFromFlow(
        act: FlipboardActivity,
        section: Section,
        item: FeedItem,
        navFrom: String
    ) {
        val service = manager.getConfigService(item.service)
        val titles = ArrayList<CharSequence>()
        val actions = ArrayList<DialogInterface.OnClickListener>()
        val observer = ShareCallback(item, section, service, navFrom, act)
        val buttonTitle = service.primaryShareButtonTitle()
        if (buttonTitle != null) {
            titles.add(buttonTitle)
            actions.add(DialogInterface.OnClickListener { _, _ ->
                manager.flapClient.share(FlipboardManager.instance.currentUser, section, item, observer)
            })
        }
        // a single option runs right away, several let the user choose
        if (actions.size == 1) {
            actions[0].onClick(null, 0)
        } else if (titles.size > 1) {
            val dialog = AlertDialogFragment()
            dialog.setItems(titles.map { it.toString() }.toTypedArray(), -1)
            dialog.setListener(DialogItemClickDispatcher(actions))
            dialog.show(act.supportFragmentManager, "choose")
        }
    }

    /**
     * Main share-sheet flow. Nothing happens when the activity is null or inactive; a null item is
     * only reported to CrashReporter. Otherwise it submits a tap_share event and builds a
     * text/plain ACTION_SEND intent. It shows an IntentPickerSheetView that hides the listed
     * packages and sorts targets by shareOrder. Picking a target hands off to shareToTarget.
     */
    fun shareItemWithSheet(
        activity: FlipboardActivity?,
        item: FeedItem?,
        section: Section?,
        navFrom: String,
        sharePrompt: Int = StringIds.share_title,
        shouldIncludeCardImage: Boolean = true,
        skipFlippingActionBar: Boolean = false
    ) {
        if (activity != null && activity.isActive) {
            if (item != null) {
                val eventCategory = if (item.isSection())
                    UsageEvent.EventCategory.section
                else
                    UsageEvent.EventCategory.item
                val shareEvent = UsageTracker.create(
                    eventCategory,
                    UsageEvent.EventAction.tap_share,
                    section,
                    item,
                    null
                )
                shareEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                shareEvent.submit()

                // Targets are hidden only when their package name equals one of these entries
                // exactly; isNotExcludedPackage does no prefix matching.
                val blackListPackages = arrayListOf(
                    "flipboard.app",
                    "flipboard.internal",
                    "flipboard.app.debug",
                    "flipboard.cn",
                    "flipboard.cn.internal",
                    "flipboard.cn.internal.debug",
                    "com.android.bluetooth",
                    "com.android.nfc"
                )

                // Sized to the number of registered config services, but no entries are added
                // here, so the sheet receives an empty mixin list.
                val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(ConfigServiceRegistry.servicesById.size)

                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // FLAG_ACTIVITY_NEW_DOCUMENT asks the platform to open the chosen target as its
                // own document task rather than on top of this one.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT

                // The lambda runs once per pick. It receives the tapped target's ActivityInfo, and
                // shareToTarget turns the shared intent into a concrete one for that target.
                val builder = IntentPickerSheetView(activity, intent, sharePrompt) { info ->
                    shareToTarget(
                        item,
                        section,
                        intent,
                        activity,
                        navFrom,
                        skipFlippingActionBar,
                        info
                    )
                }

                builder.setFilter { info ->
                    isNotExcludedPackage(blackListPackages, info)
                }
                builder.setMixins(mixins)
                builder.setSortMethod(shareOrder)
                // On tablets the sheet only wraps its content width; on phones it spans the full
                // width.
                builder.layoutParams = FrameLayout.LayoutParams(
                    if (FlipboardManager.instance.isTabletMode) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The sheet first peeks at half the layout height; for example, a 1600 px tall
                // layout peeks at 800 px.
                activity.bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
                activity.bottomSheetLayout.showWithSheetView(builder)

                // The background is captured before it may be replaced, so SheetBackgroundRestorer
                // can put it back. The restorer is registered even when no tint was applied, and
                // receives the flag to tell the cases apart.
                val previousBackground = activity.contentView.background

                if (shouldIncludeCardImage) {
                    activity.contentView.background =
                        ColorDrawable(
                            RxUtils.getColor(
                                activity,
                                ColorRes2.share_background
                            )
                        )
                }

                activity.bottomSheetLayout.addOnSheetStateChangeListener(
                    SheetBackgroundRestorer(
                        shouldIncludeCardImage,
                        activity,
                        previousBackground
                    )
                )
            } else {
                CrashReporter.reportThrowable(IllegalArgumentException("Item is null when trying to share using intent"))
            }
        }
    }

    /**
     * Handles a picked share target: it counts the pick, tags section links, runs the share,
     * submits any ad share metric and closes the sheet. The ad metric and the dismissal happen
     * whether or not a URL was available.
     */
    private fun shareToTarget(
        item: FeedItem,
        section: Section?,
        intent: Intent,
        activity: FlipboardActivity,
        navFrom: String,
        skipFlippingActionBar: Boolean,
        activityInfo: IntentPickerSheetView.ActivityInfo
    ) {
        // Counted before the share runs, so the next sheet sorts this target higher even if the
        // share later fails.
        recordShareUsage(activityInfo)
        var sourceURL = item.sourceURL
        // An empty or null source URL skips the share entirely. The user sees share_missing_url,
        // and a crash report is filed with navFrom and the item as JSON.
        if (!TextUtils.isEmpty(sourceURL)) {
            if (item.isSection() && sourceURL != null && sourceURL.contains("flip.example")) {
                // A section remote id starting with "auth/", in any letter case, marks a curator
                // share; with no section or no remote id it is treated as a normal share.
                val isCuratorShare = section?.remoteId?.startsWith("auth/", true) ?: false
                // tag shared section links with their share origin
                sourceURL = sourceURL.toHttpUrlOrNull()
                    ?.newBuilder()
                    ?.setQueryParameter("from", "share")
                    ?.setQueryParameter("utm_source", "flipboard")
                    ?.setQueryParameter("utm_medium", if (isCuratorShare) "curator_share" else "share")
                    ?.toString() ?: sourceURL
                // setQueryParameter replaces any existing value, so "?from=feed" becomes
                // "?from=share&utm_source=flipboard&utm_medium=share". A URL that toHttpUrlOrNull
                // cannot parse stays unchanged. The result is written back so the item carries the
                // tagged link into ShareHelper.
                item.sourceURL = sourceURL
            }
            // The share runs behind a cancelable progress dialog that stays up on error
            // (dismissOnError(false)). Errors are shown through ShowAlternateErrorToastConsumer.
            ShareHelper.share(
                activity,
                section,
                item,
                activityInfo.getConcreteIntent(intent),
                navFrom,
                skipFlippingActionBar
            )
                .compose(activity.progressDialogBuilder.cancelable(true).dismissOnError(false).build())
                .doOnError(ShowAlternateErrorToastConsumer(activity))
                .subscribe(NoOpConsumer())
        } else {
            CustomToast.showToastOnActivity(activity, activity.getString(StringIds.share_missing_url))
            CrashReporter.reportThrowable(
                IllegalArgumentException("Source URL is null when trying to share"),
                "Opened from $navFrom\n\n${JsonUtil.toJson(item)}"
            )
        }
        // The ad metric goes out only when the item has a flint ad and its metric values include a
        // share entry.
        val flintAd = item.flintAd
        val metricValues = item.metricValues
        if (flintAd != null && metricValues != null && metricValues.share != null) {
            AdManager.submitMetric(metricValues.share, flintAd, true, false)
        }
        activity.bottomSheetLayout.dismissSheet()
    }

    /**
     * Returns true to keep a target in the sheet, and false when its package is in the hidden
     * list.
     */
    private fun isNotExcludedPackage(
        packagesToHide: ArrayList<String>,
        info: IntentPickerSheetView.ActivityInfo
    ): Boolean {
        val packageName = info.componentName.packageName
        return !packagesToHide.contains(packageName)
    }

    /**
     * Composes the invite as a subject plus an HTML-style body using <BR/> line breaks, logs a
     * tap_invite_contributor email share event, and opens the system chooser. The chooser gets the
     * IntentSender of a broadcast for InviteContributorReceiver. Request code 0 with
     * FLAG_UPDATE_CURRENT means repeated invites reuse one PendingIntent, and its extras are
     * replaced by the latest invite's values.
     */
    @JvmStatic
    fun inviteContributor(
        callingActivity: FlipboardActivity,
        authorDisplayName: String,
        title: String,
        inviteLink: String,
        magazineLink: String,
        remoteId: String,
        previousLocationLink: String?,
        navFrom: String
    ) {
        val subject = StringFormatter.format(
            callingActivity.getString(StringIds.invite_subject),
            authorDisplayName,
            title
        )
        val downloadString = StringFormatter.format(
            callingActivity.getString(StringIds.invite_download_line),
            "https://share.example/now"
        )
        // invite_body receives six arguments in order: author, title, the invite link twice and
        // the magazine link twice. The download line is then appended after three breaks.
        val textBody = StringFormatter.format(
            "%s<BR/><BR/><BR/>%s",
            StringFormatter.format(
                callingActivity.getString(StringIds.invite_body),
                authorDisplayName,
                title,
                inviteLink, inviteLink,
                magazineLink, magazineLink
            ),
            downloadString
        )

        MagazineActions.submitEmailShare(
            UsageEvent.EventAction.tap_invite_contributor,
            remoteId,
            previousLocationLink,
            inviteLink,
            navFrom
        )
        shareText(
            callingActivity,
            subject,
            textBody,
            PendingIntent.getBroadcast(
                callingActivity, 0,
                InviteContributorReceiver.createIntent(
                    callingActivity,
                    remoteId,
                    previousLocationLink,
                    inviteLink,
                    navFrom
                ),
                PendingIntentCompat.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT, false)
            ).intentSender
        )
    }

    /**
     * Read-increment-write of the pick counter; for example, a stored 2 becomes 3. apply()
     * persists the value in the background while the in-memory preferences update at once, so the
     * next sort already sees it.
     */
    private fun recordShareUsage(info: IntentPickerSheetView.ActivityInfo) {
        val key = usageKey(info)
        FlipboardManager.instance.preferences.edit().putInt(
            key,
            FlipboardManager.instance.preferences.getInt(key, 0) + 1
        ).apply()
    }

    /**
     * Gate before sharing through a service account. Offline with a non-null activity, it shows a
     * toast and stops. With an active activity, it looks for an account on the primary item's
     * service. If one exists, it goes straight to removeItemFromFlow. Otherwise a login dialog
     * offers ServiceLoginActivity, and only a RESULT_OK return continues to the share.
     */
    @JvmStatic
    fun requireLoginForShare(
        activity: FlipboardActivity?,
        section: Section,
        feedItem: FeedItem,
        navFrom: String
    ) {
        if (activity != null && !FlipboardManager.instance.networkManager.isConnected) {
            CustomToast.showToastOnActivity(
                activity,
                activity.resources.getString(StringIds.network_unavailable)
            )
            return
        }
        if (activity != null && activity.isActive) {
            val item = feedItem.primaryItem
            val serviceConfig = manager.getConfigService(item.service)
            if (manager.currentUser.findAccount(serviceConfig.id) == null) {
                val dialog = AlertDialogFragment()
                dialog.setTitle(StringIds.login_required_title)
                dialog.setMessage(SocialCardLabels.getShareLabelFormat(activity, serviceConfig))
                dialog.setNegativeText(StringIds.cancel_button)
                dialog.setPositiveText(StringIds.ok_button)

                dialog.setListener(object :
                    DialogListenerAdapter() {
                    override fun onPositive(dialog: DialogFragment) {
                        val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
                        loginIntent.putExtra("service", serviceConfig.id)
                        loginIntent.putExtra(
                            "extra_usage_login_opened_from",
                            "usageSocialLoginOriginSocialAction"
                        )
                        // Request code 201 identifies this login. Any result other than RESULT_OK,
                        // including backing out, ends the flow without sharing.
                        activity.startActivityWithCallback(loginIntent, 201) { _, resultCode, _ ->
                            if (resultCode == Activity.RESULT_OK) {
                                removeItemFromFlow(activity, section, item, navFrom)
                            }
                        }
                    }
                })
                dialog.show(activity.supportFragmentManager, "login")
            } else {
                removeItemFromFlow(activity, section, item, navFrom)
            }
        }
    }

    /**
     * Wraps a section in a synthetic FeedItem of type "section" so the item share sheet can share
     * it. The feed type is "bundle" when the section has an NGL config. The description comes from
     * the NGL header, or else from the TOC entry.
     */
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int) {
        val title = section.title
        val feedItem = FeedItem()
        feedItem.type = "section"
        val type = if (section.nglFeedConfig != null) "bundle" else section.feedType
        feedItem.feedType = type
        feedItem.title = title
        feedItem.description =
            section.nglFeedConfig?.headerDescription ?: section.tocSectionForEdit.description
        // A section that already knows its source URL opens the sheet at once. Otherwise the sheet
        // waits for a shortened URL from the server, and the request is bound to the activity
        // through ActivityBinder.
        val dir = section.meta.sourceURL
        if (dir != null) {
            feedItem.sourceURL = dir
            shareItemWithSheet(
                activity,
                feedItem,
                section,
                navFrom,
                titleRes,
                true,
                false
            )
        } else {
            // The first element of each emitted pair becomes the shared URL. The sheet opens
            // inside doOnNext, so it opens once per emitted value.
            val shortenedUrl = FlipboardManager.instance.flapClient.shortenSectionUrl(
                activity,
                section.remoteId,
                title,
                section.imageUrl,
                false,
                null
            )
                .doOnNext {
                    feedItem.sourceURL = it.first
                    shareItemWithSheet(
                        activity,
                        feedItem,
                        section,
                        navFrom,
                        titleRes,
                        true,
                        false
                    )
                }
            ActivityBinder.bind(shortenedUrl, activity)
                .subscribe(
                    NoOpConsumer()
                )
        }
    }

    /**
     * Always requests a shortened section URL and passes each emitted result to SharedLinkConsumer
     * together with the activity, navFrom and the title resource.
     */
    fun shareSectionAuthor(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        titleRes: Int
    ) {
        FlipboardManager.instance.flapClient.shortenSectionUrl(
            activity,
            section.remoteId,
            section.title,
            section.imageUrl,
            false,
            null
        )
            .doOnNext(SharedLinkConsumer(section, activity, navFrom, titleRes))
            .subscribe(
                NoOpConsumer()
            )
    }

    /**
     * Shares plain text through the system chooser. Subject and body are added only when they are
     * non-null, so a null leaves that extra out entirely.
     */
    @JvmStatic
    fun shareText(context: Context, subject: String?, body: String?, sender: IntentSender?) {
        // compose an intent for the third party share targets
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (body != null) {
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                body
            )
        }

        // The IntentSender overload of createChooser exists from API 22 (LOLLIPOP_MR1). There the
        // platform reports the chosen component to the sender. Older versions get a plain chooser,
        // and the sender is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.resources.getString(StringIds.share_chooser_title),
                    sender
                )
            )
        } else {
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.resources.getString(StringIds.share_chooser_title)
                )
            )
        }
    }

    /**
     * Opens a URI for viewing. When the host ends in "flip.example", the intent is a main-action
     * selector for the browser category. Any other URI uses a plain ACTION_VIEW, which any handler
     * may claim.
     */
    fun shareTextUri(context: Context, uri: Uri) {
        val viewIntent: Intent
        val host = uri.getHost()
        if (host != null && host.endsWith("flip.example")) {
            viewIntent = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_BROWSER
            )
        } else {
            viewIntent = Intent(Intent.ACTION_VIEW)
        }
        viewIntent.setData(uri)
        // These are the platform browser extras for the application id and for a new tab. Passing
        // the id lets the browser reuse one window for links from this app.
        viewIntent.putExtra("com.android.browser.application_id", "flipboard")
        viewIntent.putExtra("create_new_tab", true)
        context.startActivity(viewIntent)
    }

    /**
     * Asks the user to confirm reporting a comment. The comment, section, item, view and flag
     * listener all go to CommentActionDialogListener, which handles the buttons.
     */
    fun showFlagCommentDialog(
        comment: Commentary,
        section: Section,
        item: FeedItem,
        supportFragmentManager: FragmentManager,
        onFlagCommentListener: OnFlagCommentListener,
        view: View
    ) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(StringIds.report_title)
        dialog.setMessage(StringIds.report_message)
        dialog.setNegativeText(StringIds.cancel_button)
        dialog.setPositiveText(StringIds.report_button)
        dialog.setListener(
            CommentActionDialogListener(
                comment,
                section,
                item,
                view,
                onFlagCommentListener
            )
        )
        dialog.show(supportFragmentManager, "flag_comment")
    }

    /**
     * Login prompt for a specific service. Confirming starts ServiceLoginActivity with request
     * code 0. Cancel, the negative button or a non-OK result never reach the observer.
     * showIfActive is used, so an inactive activity gets no dialog.
     */
    @JvmStatic
    fun showLoginForService(
        activity: FlipboardActivity,
        cService: ConfigService,
        loginObserver: LoginObserver
    ) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(StringIds.login_required_title)
        dialog.setMessage(StringFormatter.format(activity.getString(StringIds.login_to_service_message), cService.name))
        dialog.setNegativeText(StringIds.cancel_button)
        dialog.setPositiveText(StringIds.ok_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositive(dialog: DialogFragment) {
                val intent = Intent(activity, ServiceLoginActivity::class.java)
                intent.putExtra("service", cService.id)
                intent.putExtra(
                    "extra_usage_login_opened_from",
                    "usageSocialLoginOriginSocialAction"
                )
                activity.startActivityWithCallback(intent, 0) { _, resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        // Login success is re-checked against the account list, so the observer
                        // receives false if the login screen returned OK but no account for the
                        // service exists.
                        val loggedInService =
                            manager.currentUser.findAccount(cService.id) != null
                        loginObserver.onLoginResult(loggedInService, cService)
                    }
                }
            }
        })
        dialog.showIfActive(activity, "login")
    }

    /**
     * Entry point for flipping or sharing an item into a service. The checks run in order: a user
     * who skips sync goes to the flip composer; pending account details trigger sign-in first;
     * otherwise an animated preview opens when possible, with a fallback to ShareActivity.
     */
    @JvmStatic
    fun shareToService(
        activity: FlipboardActivity,
        sharedItem: View?,
        targetServiceId: String,
        section: Section?,
        rootItem: FeedItem,
        navFrom: String,
        usageSourceModule: String?,
        contentMask: View? = null,
        previewColor: Int = 0,
        shouldIncludeCardImage: Boolean = false,
        skipFlippingActionBar: Boolean = true
    ) {
        // The tap event is recorded only when skipFlippingActionBar is true. The retry after
        // sign-in passes false, so one tap is not counted twice.
        if (skipFlippingActionBar) {
            UsageTracker.createShareTapEvent(section?.feedType, navFrom).submit()
        }

        if (FlipboardManager.instance.currentUser.shouldSkipSync()) {
            BriefingIntents.launchFlipCompose(activity, rootItem, sharedItem, contentMask, navFrom, "briefing_plus_flip")
        } else if (SignInManager.hasPendingAccountDetails()) {
            AccountLoginActivity.startForResult(
                activity,
                navFrom,
                ArgumentPage(usageSourceModule)
            ) { loginResult ->
                if (loginResult.isSuccessful) {
                    // The retry keeps the target, item and origin but resets the visual options:
                    // no mask, default color, no card image.
                    shareToService(
                        activity,
                        sharedItem,
                        targetServiceId,
                        section,
                        rootItem,
                        navFrom,
                        usageSourceModule,
                        null,
                        0,
                        false,
                        false
                    )
                }
            }
        } else {
            // wrapperView is non-null only when sharedItem is non-null and its parent is a View.
            // The sharedItem!! below depends on that check.
            val wrapperView = sharedItem?.parent as? View
            if (activity.isAnimationEnabled && wrapperView != null) {
                // A previewColor of 0 selects ColorRes2.preview_highlight. Any other value is
                // passed in that same argument slot, so callers supply it in the same form as that
                // resource.
                val previousColor =
                    RxUtils.getColor(activity, if (previewColor == 0) ColorRes2.preview_highlight else previewColor)
                showSharePreview(
                    activity,
                    sharedItem!!,
                    targetServiceId,
                    section,
                    rootItem,
                    navFrom,
                    contentMask ?: wrapperView,
                    previousColor,
                    shouldIncludeCardImage
                )
            } else {
                // The fallback shares the primary item's URL through ShareActivity; with no URL,
                // nothing happens and no message is shown.
                val sourceURL = rootItem.primaryItem.sourceURL
                if (sourceURL != null) {
                    openSharePackage(activity, sourceURL, section, navFrom)
                }
            }
        }
    }

    /**
     * Shows the flip UI for an item. An item without a source URL only gets a generic error toast.
     * The newer UI opens ZentaFenDialog with the item's details. The legacy UI shows
     * ShareToMagazineSheet and animates the item into a preview above it.
     */
    private fun showSharePreview(
        activity: FlipboardActivity,
        itemView: View,
        targetServiceId: String,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        contentMask: View,
        previewColor: Int,
        shouldIncludeCardImage: Boolean
    ) {
        if (item.sourceURL != null) {
            if (!FeatureSettingsFragment.isLegacyFlipUi) {
                val sectionId = section?.remoteId
                // The section's id is passed as the pre-selected magazine only for targets other
                // than "flipboard". It is passed as the source section in every case.
                ZentaFenDialog.createWithArguments(
                    item.sourceURL,
                    MagazinePostResultListener(activity, navFrom, sectionId ?: "", item, shouldIncludeCardImage, section),
                    targetServiceId,
                    if (targetServiceId != "flipboard") sectionId else null,
                    item.availableImage?.largestAvailableUrl,
                    item.strippedTitle,
                    item.flipAttributionItem?.authorImage?.largestAvailableUrl,
                    item.flipAttributionItem?.authorDisplayName,
                    SectionTextFormatter.joinWithSeparator(
                        activity,
                        item.authorSectionLink?.title ?: item.sourceDomain,
                        item.authorDisplayName
                    ),
                    sectionId,
                    item.type,
                    item.plainText ?: item.primaryItem.plainText,
                    item.socialActivityId,
                    item.service,
                    item.dateCreated
                ).show(activity.supportFragmentManager, "FlipDialog")
            } else {
                val sheet = ShareToMagazineSheet(
                    activity,
                    section,
                    item,
                    null,
                    navFrom,
                    { collapseSheet(activity) },
                    shouldIncludeCardImage
                )
                sheet.setShareListener { hideSheet(activity) }
                val background = itemView.background
                // The item gets a highlight background while the sheet is open;
                // SheetViewBackgroundListener receives the old background.
                itemView.background = ColorDrawable(previewColor)
                activity.bottomSheetLayout.addOnSheetStateChangeListener(SheetViewBackgroundListener(activity, itemView, background))

                // fit the item into the top third of the screen, keeping a margin on each side
                val margin = activity.resources.getDimension(DimenRes.preview_padding)
                val thirdHeight = (activity.contentView.height / 3).toFloat()
                val doubleMargin = 2 * margin
                val availableHeight = thirdHeight - doubleMargin
                val availableWidth = activity.contentView.width - doubleMargin
                val widthRatio = itemView.width / availableWidth
                val heightRatio = itemView.height / availableHeight
                var scale = 1.0f
                // The scale uses the side that overflows more, and it only shrinks, never
                // enlarges. Example: content 1080x1920, margin 24 px gives an available area of
                // 1032x592 (640 minus 48). An item of 1032x800 has ratios 1.0 and about 1.35, so
                // the height decides and the scale is 592/800 = 0.74. An item smaller than the
                // area keeps a scale of 1.
                if (widthRatio > heightRatio) {
                    if (!(itemView.width < availableWidth)) {
                        scale = availableWidth / itemView.width
                    }
                } else if (!(itemView.height < availableHeight)) {
                    scale = availableHeight / itemView.height
                }
                val location = StringUtils.getRelativeLocation(itemView, activity.contentView, null)
                // The translation moves the item's centre to the centre of the available area, at
                // (margin + availableWidth/2, margin + availableHeight/2). Example: an item
                // 1032x800 at (0, 1000) has its centre at (516, 1400), so it moves 24 px right and
                // 1080 px up (296 + 24 - 1400).
                val centerX = location[0] + itemView.width / 2.0f
                val centerY = location[1] + itemView.height / 2.0f
                val translationX = availableWidth / 2.0f + margin - centerX
                val translationY = availableHeight / 2.0f + margin - centerY
                val otherViews: List<View>
                // When the item is the content view itself, there are no other views to layer.
                // Otherwise every view not containing the item gets a hardware layer for the
                // animation, and setClipChildrenUpTo is called with false along the path from the
                // item to the content view.
                if (activity.contentView != itemView) {
                    otherViews = StringUtils.viewsNotContainingView(itemView, activity.contentView)
                    StringUtils.setClipChildrenUpTo(itemView, activity.contentView, false)
                } else {
                    otherViews = ArrayList()
                }
                for (otherView in otherViews) {
                    otherView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
                // A peek translation of 0 turns off the half-height peek set by shareItemWithSheet
                // for this sheet.
                activity.bottomSheetLayout.setPeekSheetTranslation(0.0f)
                activity.bottomSheetLayout.addOnSheetDismissedListener(SheetLayerResetListener(activity, itemView, otherViews))
                // The mask animates from its current solid color, or 0 if its background is not a
                // ColorDrawable. It moves toward the overlay color blended with the image's first
                // dominant color, or toward preview_background when the image has none. A fresh
                // ColorDrawable is installed so SheetSlideAnimator can recolor it between the two
                // colors with the ArgbEvaluator.
                val maskColor = (contentMask.background as? ColorDrawable)?.color ?: 0
                val dominantColor = item.availableImage?.dominantColors?.getOrNull(0)
                val targetColor = if (dominantColor != null) {
                    StringUtils.blendColors(RxUtils.getColorCompat(activity, ColorIds.image_overlay), dominantColor)
                } else {
                    RxUtils.getColorCompat(activity, ColorIds.preview_background)
                }
                val maskDrawable = ColorDrawable(maskColor)
                contentMask.background = maskDrawable
                val evaluator = ArgbEvaluator()
                val transformer = SheetSlideAnimator(
                    scale,
                    itemView,
                    translationX,
                    translationY,
                    otherViews,
                    maskDrawable,
                    evaluator,
                    maskColor,
                    targetColor
                )
                activity.bottomSheetLayout.showWithSheetView(sheet.view, transformer)
            }
        } else {
            activity.toastHelper.showError(activity.getString(StringIds.flip_error_generic))
        }
    }

    /**
     * Nothing happens unless the item has a source URL. When it does, the first entry of item.urls
     * takes precedence over sourceURL.
     */
    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem?) {
        if (item?.sourceURL != null) {
            val uri = Uri.parse(
                item.urls?.firstOrNull() ?: item.sourceURL
            )
            shareTextUri(activity, uri)
        }
    }

    /**
     * Opens ShareActivity with the URL as EXTRA_TEXT and the origin under
     * "flipboard.extra.navigating.from". The section id extra is present only when a section is
     * given.
     */
    @JvmStatic
    fun openSharePackage(context: Context, url: String, section: Section?, navFrom: String) {
        val intent = Intent(context, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        intent.putExtra("flipboard.extra.navigating.from", navFrom)
        context.startActivity(intent)
    }

    /**
     * Opens the item's detail. A detail section link is used when present. Otherwise a Section is
     * built from the item and its primary item.
     */
    @JvmStatic
    fun openItemDetail(item: FeedItem, act: FlipboardActivity, from: String) {
        val primaryItem = item.primaryItem
        val sectionLink = primaryItem.detailSectionLink
        if (sectionLink == null) {
            // point the first child without a back reference at the status item
            if (primaryItem.isStatus) {
                // For status items, the first child with no referredByItems gets the primary item
                // as its only referrer. Children that already have referrers are left unchanged.
                val candidate =
                    item.items?.firstOrNull { item1 -> item1.referredByItems == null }
                if (candidate != null) {
                    candidate.referredByItems = listOf(primaryItem)
                }
            }
            SectionLauncher.Factory.fromSection(Section(item, primaryItem)).open(act, from)
        } else {
            SectionLauncher.Factory.fromFeedLink(sectionLink).open(act, from)
        }
    }

    /**
     * Confirmation before muting a profile. The message names the profile's title, and confirming
     * mutes that author through SectionLinkDialogListener. Nothing is shown when the activity is
     * inactive.
     */
    fun showMuteProfilePrompt(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val muteConfirmationDialog = AlertDialogFragment()
        muteConfirmationDialog.setTitle(StringIds.mute_profile_title)
        muteConfirmationDialog.setMessage(
            StringFormatter.format(
                activity.resources.getString(StringIds.mute_profile_message),
                profileSectionLink.title
            )
        )
        muteConfirmationDialog.setNegativeText(StringIds.cancel_button)
        muteConfirmationDialog.setPositiveText(StringIds.mute_button)
        muteConfirmationDialog.setListener(SectionLinkDialogListener(profileSectionLink))
        muteConfirmationDialog.showIfActive(activity, "mute_profile")
    }

    /**
     * Callback handed to CommentActionDialogListener by showFlagCommentDialog.
     */
    interface OnFlagCommentListener {
        fun onFlagged()
    }

    /**
     * Receives the outcome of showLoginForService, and only after the login screen returned
     * RESULT_OK.
     */
    interface LoginObserver {
        fun onLoginResult(isLoggedIn: Boolean, cService: ConfigService)
    }

    /**
     * Shown when canVote fails. Confirming opens the user's profile through
     * SocialCardDialogListener.
     */
    fun showLoginRequiredPrompt(activity: FlipboardActivity) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(StringIds.vote_login_title)
        dialog.setMessage(StringIds.vote_login_message)
        dialog.setNegativeText(StringIds.cancel_button)
        dialog.setPositiveText(StringIds.ok_button)
        dialog.setListener(SocialCardDialogListener(activity))
        dialog.show(activity.supportFragmentManager, "login")
    }

    /**
     * Toggles blocking of a section's author. A section without a userId is ignored. Each result
     * emitted by the request flips the local blocked flag on the main thread, and errors show a
     * toast.
     */
    fun blockSection(section: Section, activity: FlipboardActivity) {
        val id = section.userId ?: return
        val ids = listOf(id)
        // The request direction is chosen from the blocked state at call time: unblock when
        // already blocked, block otherwise.
        val blockObservable =
            when (section.isBlockedAuthor) {
                true -> {
                    FlipboardManager.instance.flapClient.client.unblockUsers(ids, "flipboard")
                }
                else -> {
                    FlipboardManager.instance.flapClient.client.blockUsers(ids, "flipboard")
                }
            }.subscribeOn(Schedulers.io())

        val completed = ActivityBinder.bind(blockObservable, activity)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { toggleBlocked(section) }
            .doOnError(ShowAlternateErrorToastConsumer(activity))

        // Unblocking runs at once. Blocking first asks for confirmation: the prepared stream is
        // handed to CompleteRequestDialogListener instead of being subscribed here.
        if (section.isBlockedAuthor) {
            completed.subscribe(NoOpConsumer())
        } else {
            val dialog = AlertDialogFragment()
            dialog.setTitle(activity.getString(StringIds.block_title, section.authorDisplayName))
            dialog.setMessage(activity.resources.getString(StringIds.block_message))
            dialog.setNegativeText(StringIds.block_cancel)
            dialog.setPositiveText(StringIds.block_button)
            dialog.setListener(CompleteRequestDialogListener(completed))
            dialog.showIfActive(activity, "block")
        }
    }

    /**
     * Builds a MutedAuthor from the comment's author fields and service; reportComment uses it
     * after flagging a comment.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = commentary.authorUsername
        author.authorDisplayName = commentary.authorDisplayName
        author.authorID = commentary.userid
        author.serviceName = commentary.service
        FlipboardManager.instance.currentUser.muteAuthors(Arrays.asList(author))
    }

    /**
     * Mutes one author from loose fields; the service name defaults to "flipboard" when none is
     * passed.
     */
    fun muteAuthor(
        authorUsername: String?,
        authorID: String?,
        authorDisplayName: String?,
        serviceName: String? = "flipboard"
    ) {
        val author = UserState.MutedAuthor()
        author.authorUsername = authorUsername
        author.authorDisplayName = authorDisplayName
        author.authorID = authorID
        author.serviceName = serviceName
        FlipboardManager.instance.currentUser.muteAuthors(listOf(author))
    }

    /**
     * A null section id does nothing. The follow request runs on the io scheduler, is bound to the
     * view through ObservableBinder.bindTo, and is observed on the main thread.
     */
    fun followSection(sectionId: String?, view: View) {
        if (sectionId == null) {
            return
        }

        FlipboardManager.instance.flapClient.client.followUser(
            listOf(
                sectionId
            ), "flipboard", null
        )
            .subscribeOn(Schedulers.io())
            .compose(ObservableBinder.bindTo(view))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NoOpConsumer())
    }

    /**
     * True only when all hold: the user is logged in, the comment's service equals "flipboard" in
     * any case, the comment has an id, and the comment was not written by the current user.
     * Example: the user's own comment on that service returns false.
     */
    @JvmStatic
    fun isLoggedInService(commentary: Commentary): Boolean {
        var isFlipboardService =
            commentary.service != null && commentary.service!!.equals(
                "flipboard",
                ignoreCase = true
            )
        val isUserComment =
            commentary.userid != null && commentary.userid == FlipboardManager.instance.currentUser.uid
        return !FlipboardManager.instance.currentUser.isLoggedOut && isFlipboardService && commentary.id != null && !isUserComment
    }

    /**
     * The comment's service is first mapped to a config service. Voting needs an account for that
     * service, and the service id must be exactly "flipboard".
     */
    fun Commentary.canVote(): Boolean {
        val serviceId = manager.getConfigService(service).id
        return manager.currentUser.findAccount(serviceId) != null && serviceId == "flipboard"
    }

    /**
     * Likes or unlikes an item through the flap client, after three gates in order: pending
     * account details, membership of a community section, and the presence of a social activity
     * id. Each gate that fails stops the like. The new value is the opposite of the item's current
     * liked state.
     */
    @JvmStatic
    fun submitLike(
        flipboardActivity: FlipboardActivity,
        section: Section,
        contentItem: FeedItem,
        navFrom: String,
        contentMask: View?,
        shouldSuppressLaunchBehavior: Boolean = false
    ) {
        // After a successful sign-in, the like is retried with shouldSuppressLaunchBehavior back
        // at its default of false.
        if (SignInManager.hasPendingAccountDetails()) {
            AccountLoginActivity.startForResult(
                flipboardActivity, navFrom, ArgumentPage(null)
            ) { loginResult ->
                if (loginResult.isSuccessful) {
                    submitLike(
                        flipboardActivity, section, contentItem, navFrom, contentMask
                    )
                }
            }
            return
        }

        // Community sections need membership to like; non-members get the join prompt instead.
        if (section.isCommunity && !section.meta.isMember) {
            JoinGroupPrompt.showDialog(flipboardActivity, section, navFrom)
            return
        }

        // Without a social activity id, the request cannot be built. The case is reported with the
        // section id and the item as JSON, and nothing else happens.
        val activityId = contentItem.socialActivityId
        if (activityId == null) {
            CrashReporter.reportThrowable(
                IllegalStateException("Cannot like/unlike an item without oid"),
                "section: ${section.remoteId}, item: ${JsonUtil.toJson(contentItem)}"
            )
            return
        }
        // The follow-the-author snackbar appears only when liking and only when a view to anchor
        // it is given.
        val newLikeValue = !contentItem.isLiked()
        if (newLikeValue && contentMask != null) {
            showUserCommsSnackbar(flipboardActivity, contentItem, contentMask)
        }

        FlipboardManager.instance.flapClient.likeItem(
            contentItem,
            section,
            activityId,
            newLikeValue,
            navFrom,
            shouldSuppressLaunchBehavior
        )
            .doOnError {
                val label = SocialCardLabels.getLikeActionLabel(
                    flipboardActivity,
                    FlipboardManager.instance.getConfigService("flipboard"))
                CustomToast.showToastOnActivity(flipboardActivity, label)
            }
            .subscribe(NoOpConsumer())
        // isLiked() is read after the request is started, so the ad like metric depends on the
        // item's liked state at that moment.
        if (contentItem.isLiked()) {
            val flintAd = contentItem.flintAd
            val metricValues = contentItem.metricValues
            if (flintAd != null && metricValues != null && metricValues.like != null) {
                AdManager.submitMetric(metricValues.like, flintAd, true, false)
            }
        }
    }

    /**
     * Builds the preference key for a share target's pick count. A target tagged with an Account
     * uses "times_used_compose_" plus the account's service id; any other target uses
     * "times_used_" plus its activity class name.
     */
    private fun usageKey(info: IntentPickerSheetView.ActivityInfo): String {
        return "times_used_" + (if (info.tag is Account) "compose_" + (info.tag as Account).getServiceId() else info.componentName.className)
    }

    /**
     * After a like, offers to follow the liked item's author. This is skipped for third-party
     * items, for items with no author link, and for authors that cannot be added or are already
     * followed.
     */
    @SuppressLint("ShowToast", "WrongConstant")
    private fun showUserCommsSnackbar(
        activity: FlipboardActivity,
        item: FeedItem,
        contentMask: View
    ) {
        if (item.isFromThirdPartyService()) {
            return
        }
        val userActedOn =
            item.authorSectionLink ?: item.primaryItem.authorSectionLink
                ?: return
        val currentUser = FlipboardManager.instance.currentUser
        val section = currentUser.getOrCreateSectionFromFeedLink(userActedOn)

        if (section.canAddToFlipboard(currentUser) && !section.isFollowed) {
            try {
                // When the user-comms API is disabled in config, a local snackbar is built here
                // and its enter and exit events are logged. Otherwise UserCommsManager shows its
                // own like-feedback snackbar.
                if (ConfigManager.getConfig().disableUserCommsApi == true) {
                    // The flag is shared between the action click and the dismiss callback. It
                    // lets the exit event tell a follow tap from other dismissals.
                    var userTappedSnackbarCTA = false
                    val displayStartTime = System.currentTimeMillis()
                    // The snackbar duration is a custom length of 5000 - 500 = 4500 ms.
                    val snackbar = Snackbar.make(
                        contentMask,
                        activity.getString(StringIds.follow_author_prompt, userActedOn.title),
                        5000 - 500
                    )
                        .setAction(activity.getString(StringIds.follow_button)) { clickedView ->
                            currentUser.followSectionAsync(
                                section,
                                true,
                                true,
                                "snackbar",
                                null,
                                null,
                                null,
                                null
                            )
                            FlipboardUiUtils.showSnackbarText(
                                clickedView,
                                activity.getString(StringIds.following_author, userActedOn.title),
                                -1
                            )
                            userTappedSnackbarCTA = true
                        }

                    snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onDismissed(
                            transientBottomBar: Snackbar?,
                            event: Int
                        ) {
                            val visibilityEvent = UsageEvent.Companion.create(
                                UsageEvent.EventAction.exit,
                                UsageEvent.EventCategory.user_comm
                            )

                            // Timeout is checked first and counts as a timeout. Otherwise a tap on
                            // the follow action counts as call_to_action, and any other dismissal,
                            // such as a swipe, counts as external. The display duration is
                            // measured from just before the snackbar was created.
                            if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_TIMEOUT) {
                                visibilityEvent.set(
                                    UsageEvent.CommonEventData.display_behavior,
                                    UsageEvent.DisplayBehavior.timeout
                                )
                            } else if (userTappedSnackbarCTA) {
                                visibilityEvent.set(
                                    UsageEvent.CommonEventData.display_behavior,
                                    UsageEvent.DisplayBehavior.call_to_action
                                )
                            } else {
                                visibilityEvent.set(
                                    UsageEvent.CommonEventData.display_behavior,
                                    UsageEvent.DisplayBehavior.external
                                )
                            }
                            visibilityEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.group)
                            visibilityEvent.set(
                                UsageEvent.CommonEventData.display_style,
                                UsageEvent.DisplayStyle.snackbar
                            )
                            visibilityEvent.set(
                                UsageEvent.CommonEventData.display_duration,
                                (System.currentTimeMillis() - displayStartTime).toString()
                            )
                            visibilityEvent.set(
                                UsageEvent.CommonEventData.item_type,
                                UsageEvent.ItemType.like_feedback_snackbar
                            )

                            visibilityEvent.submit()
                        }
                    })

                    snackbar.show()

                    // The enter event is submitted right after show() and shares the exit event's
                    // style and item type, but is typed direct_response instead of group.
                    val visibilityEvent = UsageEvent.Companion.create(
                        UsageEvent.EventAction.enter,
                        UsageEvent.EventCategory.user_comm
                    )
                    visibilityEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                    visibilityEvent.set(
                        UsageEvent.CommonEventData.display_style,
                        UsageEvent.DisplayStyle.snackbar
                    )
                    visibilityEvent.set(
                        UsageEvent.CommonEventData.item_type,
                        UsageEvent.ItemType.like_feedback_snackbar
                    )
                    visibilityEvent.submit()
                } else {
                    UserCommsManager.showLikeFeedbackSnackbar(
                        activity,
                        contentMask,
                        userActedOn
                    )
                }
            } catch (e: IllegalArgumentException) {
                // Snackbar.make throws IllegalArgumentException when it finds no suitable parent
                // for the view. That case is reported along with whether the activity was active.
                CrashReporter.reportThrowable(e, "activity active: ${activity.isActive}")
            }
        }
    }

    /**
     * Toggles the like on the primary item. It checks the network first, then whether the service
     * allows the change, then whether an account exists. When the change is not made, the liked
     * flag is set to match what the UI should show.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val item = contentItem.primaryItem
        val newLikeValue = !item.isLiked()
        val serviceName = item.socialServiceName()
        val cService = manager.getConfigService(serviceName)
        // Offline, the flag is set back to its value before the toggle (!newLikeValue), and a
        // network toast is shown.
        if (!FlipboardManager.instance.networkManager.isConnected) {
            item.setLiked(!newLikeValue)
            val text = activity.resources.getString(StringIds.network_unavailable)
            CustomToast.showToastOnActivity(activity, text)
        } else if (newLikeValue || item.canUnlike(cService)) {
            val account: Account? = manager.currentUser.findAccount(cService.id)
            if (account == null) {
                if (newLikeValue) {
                    val dialog = AlertDialogFragment()
                    dialog.setTitle(StringIds.login_required_title)
                    val message = SocialCardLabels.getLikeActionDescription(activity, cService)
                    dialog.setMessage(message)
                    dialog.setNegativeText(StringIds.cancel_button)
                    dialog.setPositiveText(StringIds.ok_button)
                    val done = newLikeValue
                    dialog.setListener(object : DialogListenerAdapter() {
                        override fun onPositive(dialog: DialogFragment) {
                            // For the "flipboard" service, the account login screen opens without
                            // resuming the like afterwards. Other services use
                            // ServiceLoginActivity with request code 201: the like continues on
                            // RESULT_OK, and any other result unsets it.
                            if (cService.id == "flipboard") {
                                AccountLoginActivity.start(activity, false, false, navFrom, null)
                            } else {
                                val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
                                loginIntent.putExtra("service", cService.id)
                                loginIntent.putExtra(
                                    "extra_usage_login_opened_from",
                                    "usageSocialLoginOriginSocialAction"
                                )
                                activity.startActivityWithCallback(loginIntent, 201) { _, resultCode, _ ->
                                    if (resultCode == Activity.RESULT_OK) {
                                        likeWithService(
                                            cService,
                                            contentItem,
                                            done,
                                            activity,
                                            section,
                                            navFrom
                                        )
                                    } else {
                                        item.setLiked(!done)
                                    }
                                }
                            }
                        }

                        // Declining or cancelling the login dialog sets the flag back to not
                        // liked.
                        override fun onNegative(dialog: DialogFragment) {
                            item.setLiked(!done)
                        }

                        override fun onCancel(dialog: DialogFragment) {
                            item.setLiked(!done)
                        }
                    })
                    dialog.show(activity.supportFragmentManager, "login")
                } else {
                    // currently not logged in, trying to unlike, just ignore it
                    item.setLiked(false)
                }
            } else {
                likeWithService(
                    cService,
                    contentItem,
                    newLikeValue,
                    activity,
                    section,
                    navFrom
                )
            }
        } else {
            // The service cannot unlike. The user is told so, naming the service, and the flag is
            // forced back to liked.
            val dialog = AlertDialogFragment()
            dialog.setTitle(StringIds.unlike_unsupported_title)
            val message = StringFormatter.format(
                activity.getString(StringIds.unlike_unsupported_message),
                cService.name
            )
            dialog.setMessage(message)
            dialog.setPositiveText(StringIds.ok_button)
            dialog.show(activity.supportFragmentManager, "error_like")
            item.setLiked(true)
        }
    }

    /**
     * Sends a like or unlike through a specific service. The primary item's flag is set before the
     * request. likeObserver sets it back on error or when a service login is needed. On success it
     * records usage, the ad metric and the local like count, then forwards the outcome to
     * resultObserver.
     */
    @JvmStatic
    fun likeWithService(
        service: ConfigService,
        contentItem: FeedItem,
        liked: Boolean,
        activity: FlipboardActivity,
        section: Section,
        navFrom: String
    ) {
        val pastTenseTitle = service.pastTenseLikeAlertTitle()
        // Liking on a service with a past-tense title shows a delayed toast. When a content view
        // exists, the toast sits at the top, offset by a sixth of its height; for example, 1800 px
        // gives a 300 px offset.
        if (liked && pastTenseTitle != null) {
            FlipboardManager.instance.postDelayedFunction {
                val toast = activity.toastHelper
                toast.show(0, pastTenseTitle)
                val content = activity.contentView
                if (content != null) {
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, content.height / 6)
                }
            }
        }

        // Handles the final outcome: errors are logged and toasted with the service's like label,
        // and success is only logged.
        val resultObserver = object : ServiceLoginLauncher() {
            override fun onError(msg: String) {
                if (logger.isEnabled) {
                    Log.w(
                        if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "failed to ${if (liked) "like" else "unlike"} item: $msg"
                    )
                }
                val text = SocialCardLabels.getLikeActionLabel(activity, service)
                CustomToast.showToastOnActivity(activity, text)
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun onSuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    Log.i(
                        if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "successful ${if (liked) "like" else "unlike"}, obj: $obj"
                    )
                }
            }
        }
        // only a weak reference is handed on, so the result observer may be collected first
        val callbackRef = WeakReference(resultObserver)

        val primaryItem = contentItem.primaryItem
        primaryItem.setLiked(liked)
        // Passed to the flap client. Each method first applies its own effect, then forwards to
        // resultObserver if that object still exists.
        val likeObserver = object : ServiceLoginLauncher() {
            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun onError(msg: String) {
                primaryItem.setLiked(!liked)
                callbackRef.get()?.onError(msg)
            }

            override fun showServiceLogin(service: String, errorMessage: String) {
                primaryItem.setLiked(!liked)
                callbackRef.get()?.showServiceLogin(service, errorMessage)
            }

            // The usage event records like or unlike, with the section's remoteid as the method
            // for section items. The ad like metric is sent only for a like that has ad metric
            // values.
            override fun onSuccess(obj: Map<String, Any>) {
                val likeEvent = UsageTracker.create(
                    UsageEvent.EventCategory.item,
                    if (liked)
                        UsageEvent.EventAction.like
                    else
                        UsageEvent.EventAction.unlike,
                    section,
                    contentItem,
                    contentItem.service
                )
                if (contentItem.isSection()) {
                    likeEvent.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                likeEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                likeEvent.submit(true)
                val metricValues = contentItem.adMetricValues
                if (liked && metricValues != null) {
                    AdManager.submitMetric(
                        metricValues.like,
                        contentItem.flintAd,
                        true,
                        false
                    )
                }
                val user = FlipboardManager.instance.currentUser
                user.adjustLocalLikeCount(liked)
                callbackRef.get()?.onSuccess(obj)
            }
        }
        FlipboardManager.instance.flapClient.likeItem(
            FlipboardManager.instance.currentUser,
            liked,
            section,
            primaryItem,
            likeObserver
        )
    }

    /**
     * Flips a URL with a caption into one magazine. The request is bound to the activity and shows
     * a cancelable "flipping" progress dialog. Success shows a toast naming the magazine and marks
     * the user as having flipped. Completion finishes the activity with RESULT_OK.
     */
    @JvmStatic
    fun flipUrlToMagazine(activity: FlipboardActivity, magazine: Magazine, url: String, caption: String) {
        val flipObservable = FlipboardManager.instance.flapClient.client
            .compose(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
        // FlipResultCheck turns a server answer with no result into an error, so the doOnError
        // branch handles it like a network failure.
        val checkedFlip = RxUtils.flapResults(flipObservable).map(FlipResultCheck)
        RxUtils.applySchedulers(ActivityBinder.bind(checkedFlip, activity))
            .compose(activity.progressDialogBuilder.message(StringIds.flipping_progress).cancelable(true).build())
            .doOnNext {
                activity.toastHelper.showSuccess(
                    StringFormatter.format(activity.getString(StringIds.flipped_into_magazine), magazine.title)
                )
                FlipboardManager.instance.currentUser.setHasFlipped(true)
            }
            .doOnComplete { finishWithResult(activity) }
            .doOnError {
                // The network state is read when the error arrives: offline gets
                // flip_error_offline, and any other error gets flip_error_generic.
                val string = activity.getString(
                    if (!FlipboardManager.instance.networkManager.isConnected) StringIds.flip_error_offline else StringIds.flip_error_generic
                )
                activity.toastHelper.showError(string)
            }
            .subscribe(NoOpConsumer())
    }

    /**
     * Reports RESULT_OK to the caller before closing, so the screen that launched the flip can
     * react.
     */
    private fun finishWithResult(activity: FlipboardActivity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    fun removeItemSheetPlaceholderUnused() = Unit

    /**
     * Report flows for authors and items. Each confirmation dialog hands its work to a listener.
     */
    object ContentReporter {
        fun reportAuthor(
            authorID: String,
            section: Section,
            activity: FlipboardActivity,
            authorUsername: String?
        ) {
            // The report runs on the io scheduler. The author-muted snackbar appears in doFinally,
            // so it shows after success and after failure alike. Errors also show a toast.
            FlipboardManager.instance.flapClient.client.reportUser(authorID, section.remoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ReportUserSuccessCheck)
                .doFinally { showAuthorMutedToast(activity) }
                .doOnError(ShowErrorToastConsumer(activity))
                .subscribe(NoOpConsumer())

            // The author is muted locally right away, without waiting for the report result. A
            // missing username falls back to the section title.
            val author = UserState.MutedAuthor()
            author.authorID = authorID
            author.authorUsername = authorUsername ?: section.title
            author.serviceName = "flipboard"
            FlipboardManager.instance.currentUser.muteAuthors(
                listOf(
                    author
                )
            )
        }

        private fun showAuthorMutedToast(activity: FlipboardActivity) {
            FlipboardUiUtils.showSnackbarWithCallback(
                activity.contentView,
                activity,
                StringIds.author_muted,
                null
            )
        }

        /**
         * Asks the user to confirm a report. ConfirmReportDialogListener receives the user id,
         * section, activity and optional name.
         */
        fun muteAndReportAuthor(
            activity: FlipboardActivity,
            userId: String,
            s1: String?,
            section: Section
        ) {
            val hideConfirmationDialog = AlertDialogFragment()
            hideConfirmationDialog.setTitle(StringIds.report_title)
            hideConfirmationDialog.setMessage(activity.resources.getString(StringIds.report_message))
            hideConfirmationDialog.setNegativeText(StringIds.cancel_button)
            hideConfirmationDialog.setPositiveText(StringIds.report_button)
            hideConfirmationDialog.setListener(
                ConfirmReportDialogListener(
                    userId,
                    section,
                    activity,
                    s1
                )
            )
            hideConfirmationDialog.show(
                activity.supportFragmentManager,
                "report_user_confirmation_dialog"
            )
        }

        /**
         * Flag confirmation for an item. Whether to close the item, the report type and both click
         * callbacks go to FlagItemDialogListener.
         */
        fun showFlagItemDialog(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            type: String,
            closeItem: Boolean,
            onReportResult: View.OnClickListener?,
            onReadingListSuccess: View.OnClickListener?
        ) {
            val flagItemDialog = AlertDialogFragment()
            flagItemDialog.setTitle(StringIds.flag_item_title)
            flagItemDialog.setMessage(StringIds.flag_item_message)
            flagItemDialog.setNegativeText(StringIds.cancel_button)
            flagItemDialog.setPositiveText(StringIds.report_button)
            flagItemDialog.setListener(
                FlagItemDialogListener(
                    closeItem,
                    item,
                    section,
                    type,
                    onReportResult,
                    onReadingListSuccess
                )
            )
            flagItemDialog.show(activity.supportFragmentManager, "flag")
        }
    }

    /**
     * Flags the comment with the "reportComment" reason, bound to the view, and mutes its author
     * immediately, regardless of how the flag request ends.
     */
    fun reportComment(
        comment: Commentary,
        section: Section,
        item: FeedItem,
        view: View
    ) {
        val flapClient = FlipboardManager.instance.flapClient
        val id = comment.id
        val userid = comment.userid
        flapClient.flagComment(
            section,
            item,
            id,
            userid,
            "reportComment"
        )
            .subscribeOn(Schedulers.io())
            .compose(ObservableBinder.bindTo(view))
            .subscribe(NoOpConsumer())

        muteCommentAuthor(comment)
    }

    /**
     * Both the comment id and the author id are required; if either is missing, neither the flag
     * nor the mute happens. The mute uses muteAuthor's default service.
     */
    fun reportCommentWithService(
        id: String?,
        authorUsername: String?,
        authorID: String?,
        authorDisplayName: String?,
        section: Section,
        item: FeedItem,
        view: View
    ) {
        if (id != null && authorID != null) {
            FlipboardManager.instance.flapClient.flagComment(
                section,
                item,
                id,
                authorID,
                "reportComment"
            )
                .subscribeOn(Schedulers.io())
                .compose(ObservableBinder.bindTo(view))
                .subscribe(NoOpConsumer())
            muteAuthor(
                authorUsername,
                authorID,
                authorDisplayName
            )
        }
    }

    /**
     * Votes only when canVote holds; otherwise the login prompt is shown. The vote is sent as the
     * enum constant's name in lower case. onSuccess runs for each emitted result and
     * onFailureToVote on error.
     */
    fun Commentary.voteOnComment(
        activity: FlipboardActivity,
        vote: Commentary.CommentVote,
        onFailureToVote: () -> Unit,
        onSuccess: () -> Unit
    ) {
        if (canVote()) {
            val voteObservable =
                FlipboardManager.instance.flapClient.client.voteItem(id, vote.name.lowercase())

            RxUtils.flapResults(voteObservable)
                .doOnNext(ResultCallbackConsumer(onSuccess))
                .doOnError(ErrorCallbackConsumer(onFailureToVote))
                .subscribe()
        } else {
            showLoginRequiredPrompt(activity)
        }
    }

    /**
     * Flips the locally stored blocked flag; blockSection calls it once per server response.
     */
    private fun toggleBlocked(section: Section) {
        section.setBlockingAuthor(!section.isBlockedAuthor)
    }

    /** A flip the server accepted names the flipped item; one without it counts as failed. */
    private object FlipResultCheck : io.reactivex.rxjava3.functions.Function<flipboard.model.FlapObjectResult<String>, flipboard.model.FlapObjectResult<String>> {
        override fun apply(result: flipboard.model.FlapObjectResult<String>): flipboard.model.FlapObjectResult<String> {
            if (result.result == null) {
                // The error message from the server is included in the exception text, for example
                // "flip failed: <errormessage>".
                throw IllegalStateException("flip failed: ${result.errormessage}")
            }
            return result
        }
    }

    // Names other screens call these actions by.

    @JvmStatic
    fun isReportable(commentary: Commentary): Boolean = isLoggedInService(commentary)

    /**
     * Aliases delegating to the methods above: promptLogin to showLoginForService,
     * toggleBlockAuthor to blockSection, viewOnWeb to openSourceUrl, navigateToUri to
     * shareTextUri, and sendToMagazine to flipUrlToMagazine.
     */
    @JvmStatic
    fun promptLogin(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) =
        showLoginForService(activity, cService, loginObserver)

    @JvmStatic
    fun toggleBlockAuthor(section: Section, activity: FlipboardActivity) = blockSection(section, activity)

    @JvmStatic
    fun viewOnWeb(activity: FlipboardActivity, item: FeedItem?) = openSourceUrl(activity, item)

    /**
     * Edits an item flipped into the section's magazine: the flip composer opens on that magazine,
     * filled with the item and its caption.
     */
    @JvmStatic
    fun editItem(activity: FlipboardActivity, item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // A tap_edit event with section id, item id, method and origin is submitted before the
        // composer opens. The listener is null, so nothing here reacts to the edit's outcome.
        val event = UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.item)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event.set(UsageEvent.CommonEventData.item_id, item.id)
        event.set(UsageEvent.CommonEventData.method, navMethod)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()
        ZentaFenDialog.createWithArguments(
            referenceLink = item.sourceURL,
            listener = null,
            targetServiceId = "flipboard",
            selectedMagazineId = section.remoteId,
            itemThumbnail = item.availableImage?.largestAvailableUrl,
            itemTitle = item.strippedTitle,
            fromSectionId = section.remoteId,
            itemType = item.type,
            itemText = item.plainText,
            itemSocialId = item.socialActivityId,
            itemService = item.service,
            dateCreated = item.dateCreated
        ).show(activity.supportFragmentManager, "FlipDialog")
    }

    @JvmStatic
    fun navigateToUri(context: Context, uri: Uri) = shareTextUri(context, uri)

    @JvmStatic
    fun sendToMagazine(activity: FlipboardActivity, magazine: Magazine, url: String, caption: String) =
        flipUrlToMagazine(activity, magazine, url, caption)

    /** Opens the profile section [link] points at (nothing without a context). */
    @JvmStatic
    fun openProfile(context: Context?, link: FeedSectionLink) {
        context ?: return
        SectionLauncher.Factory.fromFeedLink(link).open(context, "profile")
    }

    @JvmStatic
    fun openProfileLink(context: Context?, link: FeedSectionLink) = openProfile(context, link)

    /**
     * Alias: reporting an author goes through the confirmation dialog of muteAndReportAuthor.
     */
    object Reporting {
        @JvmStatic
        fun reportAuthor(activity: FlipboardActivity, userId: String, username: String?, section: Section) =
            ContentReporter.muteAndReportAuthor(activity, userId, username, section)
    }

    /**
     * onNegative is passed in the onReadingListSuccess position of showFlagItemDialog.
     */
    object Flagging {
        @JvmStatic
        fun showFlagDialog(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            type: String,
            closeItem: Boolean,
            onReportResult: View.OnClickListener?,
            onNegative: View.OnClickListener?
        ) = ContentReporter.showFlagItemDialog(activity, section, item, type, closeItem, onReportResult, onNegative)
    }
}
