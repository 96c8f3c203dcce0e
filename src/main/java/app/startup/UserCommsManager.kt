/*
 * Shows server-defined user communication items as slide-up sheets, full-screen pages, dialogs,
 * tooltips, toasts or snackbars, and logs a usage enter and exit event for each. Public show
 * methods call loadAndShow, which takes an item from an in-memory cache or from the server on an
 * IO thread and passes it to showUserComm on the main thread. showUserComm picks a presenter from
 * the item's type and display style and wires accept and dismiss back into performAction and
 * logExitEvent. A set of released ids gates several tips: markSeen adds an id and emits it on
 * dismissSubject, and showing an item removes its id again. The cache, the released-id set and the
 * pending callbacks are guarded by locking on the object, and currentSection links the topic-added
 * tips to each other.
 */
package app.startup

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.resources.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import rxsupport.NoOpObserver
import app.messaging.MessageRelay
import dk.formatWith
import util.getColorCompat
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.EduFullScreenActivity
import flipboard.gui.ActionDialog
import flipboard.gui.PopoverWindow
import flipboard.gui.board.HomeCarouselActivity
import app.startup.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsType
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ui.UiUtils
import res.StringIds
import io.reactivex.rxjava3.core.Observable

object UserCommsManager {
    /**
     * Callbacks for full-screen items, keyed by item id. One is stored when such an item is shown
     * and invoked from acceptUserComm when that id is accepted, with the activity and the value it
     * passes.
     */
    private val pendingCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()
    /** Emits each id that markSeen newly adds (also read through getDismissSubject). */
    @get:JvmName("dismissSubjectRelay")
    val dismissSubject = MessageRelay<String>()
    /**
     * Items by id, filled by initCache, fetchUserComms and every server fetch; a later write for
     * an id replaces the earlier item. Read and written only under synchronized(this).
     */
    private val itemCache = LinkedHashMap<String, UserCommsItem>()
    /**
     * Topic section set when the check-it-out item has loaded; the two topic-added tips and
     * onPageChanged read it, and nothing in this object clears it.
     */
    private var currentSection: Section? = null

    /**
     * Fills the one format argument into a template, e.g. "Add %s to home" with "Tech" gives "Add
     * Tech to home". A null or empty template gives null, so callers get no title or value instead
     * of an empty one.
     */
    private fun formatText(string: String?, remoteId: String): String? {
        if (string.isNullOrEmpty()) {
            return null
        }
        // String.format throws when the template needs more arguments, or other kinds, than the
        // one string given.
        return String.format(string, remoteId)
    }

    /**
     * Logs an enter event with the item's type, its display style when it has one, and its id;
     * each presenter calls it once the item is shown.
     */
    private fun logEnterEvent(item: UserCommsItem) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).run {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, item.id)
            submit()
        }
    }

    private fun showUserComm(
        item: UserCommsItem,
        activity: Activity,
        view: View? = null,
        url: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        message: CharSequence? = item.description,
        callback: ((String?, Int?) -> Unit)? = null,
        preprocess: (() -> Unit)? = null,
        actionCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        addParams: ((UsageEvent, Boolean) -> UsageEvent)? = null,
    ) {
        // Removes the id from the released set first. An id released through markSeen therefore
        // leads to one showing until it is released again, and a later markSeen of it emits on
        // dismissSubject again.
        markUnseen(item.id)
        // Set by the accept handlers; the dismiss handlers read it afterwards to log whether the
        // item was accepted, which adds the accept target in logExitEvent.
        var closeAction = false
        when (item.type) {
            UserCommsType.EDU ->
                when (item.displayStyleType) {
                    // Bottom sheet with optional secondary and primary buttons; its dismiss
                    // listener logs the exit after either button or after it is closed some other
                    // way.
                    UserCommsDisplayType.SLIDE_UP_SHEET ->
                        ActionDialog.Builder.build(activity, title, message)
                            .setOnDismissListener { onAcceptDismissed(item, closeAction, addParams) }
                            .let {
                                if (!item.closeButtonTitle.isNullOrEmpty()) {
                                    it.setSecondaryAction(
                                        item.closeButtonTitle
                                    )
                                } else {
                                    it
                                }
                            }
                            .let {
                                // A primary button is added only with a non-empty accept title and
                                // an accept action. closeAction is read here while the sheet is
                                // built, before any click.
                                if (item.acceptButtonTitle.isNullOrEmpty().not() &&
                                    closeAction.not() && item.acceptButtonAction != null
                                )
                                    it.setPrimaryAction(
                                        item.acceptButtonTitle!!
                                    ) {
                                        // The sheet passes -1 as the second callback argument.
                                        onAcceptClicked(activity, item, url, callback, -1)
                                        closeAction = true
                                    }
                                else it
                            }
                            .show()
                            .also { preprocess?.invoke() }
                            .also { logEnterEvent(item) }
                    // The page is started as a separate activity; the action callback waits in
                    // pendingCallbacks until acceptUserComm is called with this id.
                    UserCommsDisplayType.FULL_SCREEN -> {
                        actionCallback?.let { pendingCallbacks[item.id] = actionCallback }
                        // The last argument is true only for the launch_group_magazines item, and
                        // a missing accept title is passed as an empty string.
                        EduFullScreenActivity.start(
                            activity,
                            item.id,
                            item.pages,
                            UserCommsRegistry.getGroupIconResIds(item.id),
                            item.acceptButtonTitle ?: "",
                            setOf("launch_group_magazines")
                                .contains(item.id)
                        )
                        // Unlike the sheet and the dialog, preprocess and the enter event run
                        // right after the start request, not after a view is shown.
                        preprocess?.invoke()
                        logEnterEvent(item)
                    }

                    else ->
                        IllegalStateException(
                            "Given display style not supported: ${
                                item.displayStyleType
                            }"
                        ).also { CrashReporter.reportException(it) }
                }

            // A dialog needs a title; with a null title nothing is shown and an
            // IllegalStateException is reported instead of thrown.
            UserCommsType.DIALOG ->
                title?.let {
                    MaterialAlertDialogBuilder(activity)
                        .setUpperTitle(it)
                        .setMessage(message)
                        .setPositiveButton(item.acceptButtonTitle) { _, which ->
                            onAcceptClicked(
                                activity,
                                item,
                                url,
                                callback,
                                which
                            )
                            // The positive button's listener runs before the dialog's dismiss
                            // listener, so onDialogDismissed sees true and logs an accepted exit.
                            // The negative button or a tap outside leaves it false.
                            closeAction = true
                        }
                        .setNegativeButton(item.closeButtonTitle, null)
                        .setOnDismissListener { onDialogDismissed(item, closeAction, addParams) }
                        .show()
                        .also { preprocess?.invoke() }
                        .also { logEnterEvent(item) }
                        ?.apply {
                            // Lets links in the message be tapped, which matters for HTML messages
                            // such as the toxic warning's. The message view is looked up after
                            // show, once the dialog's views exist.
                            findViewById<View>(android.R.id.message)
                                ?.takeIf { it is TextView }
                                ?.also {
                                    it as TextView
                                    it.movementMethod = LinkMovementMethod.getInstance()
                                }
                        }
                } ?: IllegalStateException("Tried to show a dialog without a title: ${item.id}")
                    .also { CrashReporter.reportException(it) }

            // A tooltip needs both an anchor view and a title; otherwise an IllegalStateException
            // is reported and nothing is shown.
            UserCommsType.TOOLTIP -> {
                view?.takeIf { title != null }?.let { v ->
                    PopoverWindow(
                        context = activity,
                        anchorView = v,
                        orientation = item.popoverOrientation ?: PopoverWindow.Orientation.VERTICAL,
                        paintColor = activity.getColorCompat(android.R.color.transparent),
                        hintText = title ?: "",
                        actionText = if (item.acceptButtonAction != null) {
                            // Button text is the accept title when the item has an accept action,
                            // otherwise the close title, or an empty string when there is none.
                            item.acceptButtonTitle
                        } else {
                            item.closeButtonTitle ?: ""
                        },
                        tooltipEnabled = item.displayStyleType == UserCommsDisplayType.HINT,
                        useDarkStyle = false,
                        onActionComplete = {
                            logExitEvent(item, false, addParams = addParams)
                            performAction(activity, item.acceptButtonAction, url, callback = callback)
                        },
                    ).apply {
                        // Touches outside the popover close it.
                        isOutsideTouchable = true
                        dismissable = true
                        // Showing, preprocess and the enter event are posted to the main thread,
                        // so they run after this call returns.
                        FlipboardManager.instance.postToMainThread {
                            show()
                            preprocess?.invoke()
                            logEnterEvent(item)
                        }
                    }
                } ?: IllegalStateException("Tried to show a tooltip without an anchor view or a title: ${item.id}")
                    .also { CrashReporter.reportException(it) }
            }

            UserCommsType.DIRECT_RESPONSE ->
                when (item.displayStyleType) {
                    // A toast has no buttons, so only the enter event is logged. No exit event
                    // follows, and callback and preprocess are not used.
                    UserCommsDisplayType.TOAST -> {
                        Toast
                            .makeText(activity, title, Toast.LENGTH_LONG)
                            .show()
                            .also { logEnterEvent(item) }
                    }

                    // A snackbar needs a non-empty title and an anchor view; otherwise an
                    // IllegalStateException is reported. Its duration comes from item.duration.
                    UserCommsDisplayType.SNACKBAR ->
                        if (!title.isNullOrEmpty() && closeAction.not() && view != null) {
                            Snackbar
                                .make(view, title, item.duration)
                                .setAction(item.acceptButtonTitle)
                                {
                                    // The snackbar passes -3 as the second callback argument.
                                    onAcceptClicked(
                                        activity,
                                        item,
                                        url,
                                        callback,
                                        -3
                                    )
                                    closeAction = true
                                }
                                .addCallback(
                                    object : Snackbar.Callback() {
                                        // Runs for every dismissal cause; closeAction tells an
                                        // accepted snackbar apart from one that timed out or was
                                        // swiped away.
                                        override fun onDismissed(snackbar: Snackbar?, event: Int) {
                                            super.onDismissed(snackbar, event)
                                            logExitEvent(
                                                item,
                                                closeAction,
                                                addParams = addParams
                                            )
                                        }
                                    }
                                )
                                .show()
                                .also { preprocess?.invoke() }
                                .also { logEnterEvent(item) }
                        } else {
                            IllegalStateException(
                                "Tried to show a snackbar without an anchor view or a title: ${item.id}"
                            )
                                .also { CrashReporter.reportException(it) }
                        }

                    else ->
                        IllegalStateException(
                            "Given display style ${
                                item.displayStyleType
                            } not supported for ${item.id}"
                        )
                            .also { CrashReporter.reportException(it) }
                }

            else -> Unit
        }
    }

    /**
     * Exit logging for the slide-up sheet; it only forwards the sheet's accepted flag and extra
     * parameters to logExitEvent.
     */
    private fun onAcceptDismissed(
        item: UserCommsItem,
        closeAction: Boolean,
        processResult: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) = logExitEvent(item, closeAction, addParams = processResult)

    /**
     * Runs the item's accept action, passing which on as the second callback argument.
     */
    private fun onAcceptClicked(
        activity: Activity,
        item: UserCommsItem,
        url: String?,
        callback: ((String?, Int?) -> Unit)? = null,
        which: Int
    ) = performAction(activity, item.acceptButtonAction, url, which, callback)

    private fun onDialogDismissed(
        item: UserCommsItem,
        closeAction: Boolean,
        addParams: ((UsageEvent, Boolean) -> UsageEvent)? = null
    ) = logExitEvent(item, closeAction, addParams = addParams)

    /**
     * Acts on the action type, then always invokes callback with the action's value and the type,
     * also when the action is null or of another type. URL opens the url argument, not the action
     * value. The caller's default is that same value, but callers such as showLikeFeedbackSnackbar
     * pass a formatted one.
     */
    private fun performAction(
        activity: Activity,
        action: UserCommsAction?,
        url: String? = null,
        type: Int? = null,
        callback: ((String?, Int?) -> Unit)? = null
    ) {
        when (action?.type) {
            UserCommsActionType.URL ->
                url?.apply {
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW).apply {
                            // Appends navFrom=snackbar whatever kind of item was accepted, e.g. a
                            // url whose query is a=1 is opened with a=1&navFrom=snackbar.
                            data =
                                Uri.parse(url).buildUpon()
                                    .appendQueryParameter("navFrom", "snackbar")
                                    .build()
                        }
                    )
                }

            // A SEQUENCE action releases the item whose id is its value, so a gated show method
            // can show that item, and the id is emitted on dismissSubject.
            UserCommsActionType.SEQUENCE -> action?.value?.apply {
                markSeen(this)
            }

            else -> Unit
        }
        callback?.invoke(action?.value, type)
    }

    /**
     * Fills the cache from the registry only while it is empty, so a second call, or a call after
     * a server fetch, leaves existing items in place.
     */
    fun initCache(context: Context) {
        synchronized(this) {
            if (itemCache.isEmpty()) {
                itemCache.putAll(UserCommsRegistry.buildUserComms(context))
            }
        }
    }

    fun showPersonalizeForYou(
        activity: FlipboardActivity,
        sectionActionButton: View,
        ) {
        // Shows only after the id has been released by markSeen and while the seen store has no
        // record of it. preprocess writes that record once the tip is shown, after which this
        // check fails. Accepting releases follow_tab_tip_id.
        if (seenIds.contains("personalize_for_you")
            && !UserCommSeenStore.hasSeenUserComm("personalize_for_you")) {
            loadAndShow(
                "personalize_for_you",
                success = { item ->
                    showUserComm(
                        item = item,
                        activity = activity,
                        view = sectionActionButton,
                        callback = { _, _ -> markSeen("follow_tab_tip_id") },
                        preprocess = { UserCommSeenStore.setSeenUserComm("personalize_for_you", true) }
                    )
                }
            )
        }
    }

    /**
     * Returns the same relay as dismissSubject.
     */
    fun getDismissSubject(): MessageRelay<String> =
        dismissSubject

    /**
     * Logs an exit without the accept target for a cached item; ids missing from the cache are
     * ignored.
     */
    fun dismissUserComm(userCommId: String) {
        synchronized(this) {
            itemCache[userCommId]?.let { item ->
                logExitEvent(item, dismissed = false, value = null, addParams = null)
            }
        }
    }

    /**
     * Logs an accepted exit for a cached item, then runs the full-screen callback stored for this
     * id, if any, with the given activity and value. A missing cache entry still lets the callback
     * run.
     */
    fun acceptUserComm(
        userCommId: String,
        activity: FlipboardActivity,
        value: String?
    ) {
        synchronized(this) {
            itemCache[userCommId]?.let { item ->
                logExitEvent(item, dismissed = true, value = null, addParams = null)
            }
            pendingCallbacks[userCommId]?.invoke(activity, value)
        }
    }

    /* Marks a user comms item as unseen, so that it can be shown again. */
    private fun markUnseen(userCommId: String) {
        synchronized(this) {
            seenIds.remove(userCommId)
        }
    }

    /**
     * Released ids: markSeen adds them and showUserComm removes them. Gated show methods check for
     * their own id here.
     */
    private val seenIds = mutableSetOf<String>()

    /**
     * Builds the exit event like logEnterEvent; dismissed = true adds the accept target. addParams
     * may change or replace the event, since whatever it returns is what run yields and what is
     * submitted. No caller in this object passes a page number.
     */
    private fun logExitEvent(
        item: UserCommsItem,
        dismissed: Boolean,
        value: Int? = null,
        addParams: ((UsageEvent, dismissed: Boolean) -> UsageEvent)? = null
    ) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm).run {
            set(UsageEvent.CommonEventData.type, item.type.toString())
            item.displayStyleType?.let { set(UsageEvent.CommonEventData.display_style, it.toString()) }
            set(UsageEvent.CommonEventData.item_type, item.id)
            if (dismissed) set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
            value?.let {
                set(UsageEvent.CommonEventData.page_num, it)
            }
            addParams?.invoke(this, dismissed) ?: this
        }.submit()
    }

    /**
     * Subscribes straight away. success runs on the main thread for each emitted item, and error
     * runs for a failed load. A cache hit emits once, because its server refresh is a separate
     * subscription.
     */
    private fun loadAndShow(userCommsId: String, error: ((Throwable) -> Unit)? = null, success: (UserCommsItem) -> Unit) {
        fetchItem(userCommsId)
            .observeOnMain()
            .doOnNext { userCommItem -> success(userCommItem) }
            .doOnError { t -> error?.invoke(t) }
            .subscribe(NoOpObserver())
    }

    /**
     * A cache hit returns the cached item at once and starts a separate server refresh whose
     * result only updates the cache; a miss waits for the server.
     */
    private fun fetchItem(userCommsId: String): Observable<UserCommsItem> =
        synchronized(this) { itemCache[userCommsId] }
            ?.let { cachedItem ->
                Observable.just(cachedItem).also {
                    // Refreshes the cached item in the background.
                    fetchItemFromServer(userCommsId).subscribe(NoOpObserver())
                }
            }
            ?: fetchItemFromServer(userCommsId)

    /**
     * Takes the first result. An empty result list makes first() throw, which ends the stream with
     * an error and reaches loadAndShow's error callback. The fetched item replaces the cached one
     * for the id.
     */
    private fun fetchItemFromServer(userCommsId: String): Observable<UserCommsItem> =
        FlipboardManager.instance.flapClient.client.getEduUsersByIds(userCommsId)
            .map { response -> response.results.first() }
            .subscribeOnIo()
            .doOnNext { synchronized(this) { itemCache[userCommsId] = it } }

    /**
     * Null ids and ids already released are ignored, so each id emits once until showUserComm
     * removes it again.
     */
    fun markSeen(userCommId: String?) {
        synchronized(this) {
            if (userCommId != null && !seenIds.contains(userCommId)) {
                seenIds.add(userCommId)
                dismissSubject.send(userCommId)
            }
        }
    }

    /**
     * Without a section title nothing is loaded. The title fills both the title and the
     * description templates.
     */
    fun showAddMagazineToHome(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        followedTopicSection.title?.let {  followedTopicName ->
            loadAndShow("add_magazine_to_home",
                success = { item ->
                    showUserComm(
                        item = item,
                        activity = activity,
                        title = formatText(item.title, followedTopicName),
                        message = formatText(item.description, followedTopicName),
                        callback = { _, _ ->
                            MagazineActions.handleSectionResponse(
                                FavoritesManager.addFavorite(followedTopicSection, navFrom),
                                activity,
                                navFrom,
                                followedTopicSection,
                                UsageEvent.EventDataType.add_to_home,
                                UsageEvent.MethodEventData.personalize,
                                navFrom
                            )
                            if (followedTopicSection.isTopic) {
                                // For a topic, the check-it-out item follows. Otherwise the follow
                                // tab tip is released, but only when the follow came from the
                                // follow button.
                                showTopicAddedToHomeCheckIt(activity, followedTopicSection, navFrom)
                            } else if (navFrom == "follow_button") {
                                markSeen("follow_tab_tip_id")
                            }
                        }
                    )
                }
            )
        }
    }

    /**
     * Skipped when the config disables the user comms API. Each returned item overwrites the
     * cached one with the same id, and items not returned stay cached.
     */
    fun fetchUserComms() {
        if (ConfigManager.getConfig().disableUserCommsApi.not())
            FlipboardManager.instance.flapClient.client.eduUsers
                .subscribeOnIo()
                .doOnNext { response ->
                    synchronized(this) {
                        response.results.forEach { item ->
                            itemCache[item.id] = item
                        }
                    }
                }
                .subscribe(NoOpObserver())
    }

    /**
     * preprocess records the item in the seen store. The action callback is stored in
     * pendingCallbacks when the item is shown full screen.
     */
    fun showLaunchGroupMagazines(activity: FlipboardActivity) {
        loadAndShow("launch_group_magazines",
            success = { item ->
                showUserComm(
                    item = item,
                    activity = activity,
                    preprocess = { UserCommSeenStore.setSeenUserComm("launch_group_magazines", true) },
                    actionCallback = { callingActivity, value -> openLaunchGroupMagazines(callingActivity, value) }
                )
            }
        )
    }

    /** Accepting the group pages introduction opens the content guide, where groups can be added to home. */
    private fun openLaunchGroupMagazines(activity: FlipboardActivity, navFrom: String?) {
        // A null navFrom falls back to launch_group_magazines.
        activity.startActivity(
            HomeCarouselActivity.navIntentWithTarget(activity, navFrom ?: "launch_group_magazines", HomeCarouselActivity.NavTarget.ContentGuide())
        )
    }

    /**
     * Loads the item [id] and shows it on [activity], anchored to [anchorView] when given;
     * [onActionClick] gets the accept action's value, [onSuccess] runs once it is shown and
     * [onError] when it can't be loaded.
     */
    fun showUserCommById(
        activity: Activity,
        id: String,
        anchorView: View? = null,
        onError: ((Throwable) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onActionClick: ((String?, Int?) -> Unit)? = null,
    ) {
        // onSuccess runs right after showUserComm returns, which for a tooltip is before the
        // posted show.
        loadAndShow(id, error = onError, success = { item ->
            showUserComm(item = item, activity = activity, view = anchorView, callback = onActionClick)
            onSuccess?.invoke()
        })
    }

    /** Shows the tooltip item [id] at [anchorView]; [onDelivered] runs once it is shown. */
    fun showTooltip(activity: Activity, id: String, anchorView: View?, onDelivered: () -> Unit) {
        // onDelivered is passed as preprocess, so it runs only when a presenter actually shows the
        // item.
        loadAndShow(id, success = { item ->
            showUserComm(item = item, activity = activity, view = anchorView, preprocess = onDelivered)
        })
    }

    /**
     * A page change of the home carousel after a topic was added to home releases the topic's
     * personalize tip, shown when its cover binds next.
     */
    fun onPageChanged(activity: Activity, position: Int) {
        // Releases the personalize tip only once a topic section has been set by the check-it-out
        // item.
        if (currentSection != null) {
            markSeen("topic_added_personalize_tip")
        }
    }

    /**
     * The accept action's value is a template for the author's remote id, and the title is a
     * template for the author's title. If either comes out null or blank, nothing is shown.
     * Accepting opens the formatted url and then shows a snackbar with the author's title.
     */
    fun showLikeFeedbackSnackbar(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndShow("like_feedback_snackbar",
            success = { item ->
                val formattedValue = formatText(item.acceptButtonAction?.value, authorSectionLink.remoteid)
                val formattedTitle = formatText(item.title, authorSectionLink.title)

                if (!formattedValue.isNullOrBlank() &&
                    !formattedTitle.isNullOrBlank()) {
                    showUserComm(
                        item = item,
                        activity = activity,
                        view = anchorView,
                        url = formattedValue,
                        title = formattedTitle,
                        callback = { _, _ ->
                            UiUtils.showSnackbarText(
                                anchorView,
                                activity.getString(StringIds.ja).formatWith(authorSectionLink.title),
                                -1
                            )
                        }
                    )
                }
            }
        )
    }

    /**
     * Shows only when a current section has a non-blank title, it matches section by remote id,
     * and the tip was released, e.g. by onPageChanged.
     */
    fun showTopicAddedPersonalizeTip(
        activity: FlipboardActivity,
        personalizeButtonView: View,
        section: Section
    ) {
        if (!currentSection?.title.isNullOrBlank()) {
            if (currentSection?.remoteId == section.remoteId &&
                seenIds.contains("topic_added_personalize_tip")
            ) {
                loadAndShow(
                    userCommsId = "topic_added_personalize_tip",
                    success = { item ->
                        showUserComm(
                            item = item,
                            activity = activity,
                            view = personalizeButtonView,
                            title = formatText(item.title, currentSection?.title ?: "")
                        )
                    }
                )
            }
        }
    }

    /**
     * Shows only when the current section has a non-blank title and the tip id was released.
     * Unlike the personalize tip, the section on screen is not compared.
     */
    fun showTopicAddedToHomeTip(
        activity: FlipboardActivity,
        sectionView: View,
    ) {

        if (!currentSection?.title.isNullOrBlank() &&
            seenIds.contains("topic_added_to_home_tip")
        ) {

            loadAndShow(
                userCommsId = "topic_added_to_home_tip",
                success = { item ->
                    showUserComm(
                        item = item,
                        activity = activity,
                        view = sectionView,
                        title = formatText(item.title, currentSection?.title ?: "")
                    )
                }
            )
        }
    }

    /**
     * currentSection is set only once the item has loaded, which enables onPageChanged and the two
     * topic tips. Accepting navigates the home carousel to the followed section.
     */
    fun showTopicAddedToHomeCheckIt(
        activity: FlipboardActivity,
        followedTopicSection: Section,
        navFrom: String
    ) {
        var showCheckItOut = false
        // Shown only while the seen store has no record; preprocess writes that record once the
        // item is shown.
        if (UserCommSeenStore.hasSeenUserComm("topic_added_to_home_check_it_out").not()) {
            showCheckItOut = true
        }
        if (showCheckItOut) {
            loadAndShow(
                userCommsId = "topic_added_to_home_check_it_out",
                success = { item ->
                    currentSection = followedTopicSection
                    showUserComm(
                        item = item,
                        activity = activity,
                        view = activity.contentView2,
                        callback = { _, _ ->
                            val target = HomeCarouselActivity.NavTarget.SectionTarget(followedTopicSection.remoteId)
                            activity.startActivity(HomeCarouselActivity.navIntentWithTarget(activity, navFrom, target))
                        },
                        preprocess = {
                            UserCommSeenStore.setSeenUserComm("topic_added_to_home_check_it_out", true)
                        }
                    )
                }
            )
        }
    }

    /**
     * The message comes from a string resource with the community guidelines URL filled in, read
     * as HTML so the dialog's link handling makes it tappable. addParams sets target_id to accept
     * or clears it, overriding what logExitEvent set.
     */
    @SuppressLint("StringFormatInvalid")
    fun showToxicWarningDialog(
        activity: FlipboardActivity,
        callback: ((String?, Int?) -> Unit)? = null
    ) {
        loadAndShow(
            userCommsId = "toxic_warning_dialog",
            success = { item ->
                val message = Html.fromHtml(
                    activity.getString(StringIds.yc, ConfigManager.getConfig().getCommunityGuidelinesURLString())
                )
                showUserComm(
                    item = item,
                    activity = activity,
                    view = null,
                    message = message,
                    callback = callback,
                    addParams = { usageEvent, dismissed ->
                        usageEvent.set(
                            UsageEvent.CommonEventData.target_id,
                            if (dismissed) UsageEvent.CommonEventData.accept else null)
                        usageEvent
                    }
                )
            }
        )
    }

    /**
     * General entry point that passes every hook through to showUserComm; error receives load
     * failures such as an empty server result.
     */
    fun loadItem(
        activity: Activity,
        userCommId: String,
        view: View? = null,
        callback: ((String?, Int?) -> Unit)? = null,
        actionCallback: ((FlipboardActivity, String?) -> Unit)? = null,
        error: ((Throwable) -> Unit)? = null,
        preprocess: (() -> Unit)? = null
    ) {
        loadAndShow(
            userCommId,
            error,
            success = { item ->
                showUserComm(
                    item = item,
                    activity = activity,
                    view = view,
                    callback = callback,
                    actionCallback = actionCallback,
                    preprocess = preprocess,
                )
            }
        )
    }
}
