/*
 * Runs a short multi-step form for creating a board, magazine or group magazine, and returns the
 * new item's remote id to the caller as an activity result. The mode property drives the screen.
 * Assigning it switches the ViewFlipper child to the mode's step index, updates the privacy and
 * mode labels and registers the mode's back handler. Each pushed mode keeps the mode it replaced,
 * so popMode can step back. Boards go through a source picker (step 1) and an optional search
 * sheet (step 2) before createBoard sends the title, description and collected remoteIds, while
 * magazines go straight to galleNex. Both network paths run on an IO thread, report on the main
 * thread and end in the animated finish override.
 */
package flipboard.galleNex

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import app.evsafen.SourceBoard

import dialogs.AlertDialogFragment

import extensions.fadeIn
import util.getColorCompat
import util.ioThread
import util.mainThread

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindActivityView
import flipboard.gui.board.GalleNexHelper
import app.startup.MagazineActions
import app.startup.setTitleRes
import app.startup.FlipboardUiUtils.stripAuthPrefix
import flipboard.io.FavoritesManager
import flipboard.service.BoardRequest
import flipboard.service.CarouselLimitException
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.SectionTopicRequest
import flipboard.service.UserSession

import app.messaging.NoOpConsumer

import com.jakewharton.rxbinding3.widget.textChanges

import res.AnimIds
import res.ColorIds
import res.LayoutIds
import res.StringIds
import res.ViewIds

import sheet.ContentSheetBuilder


import io.reactivex.rxjava3.core.Observable

/**
 * Views are bound lazily through bindActivityView, so neither they nor the mode setter that
 * touches them may be used before setContentView runs in onCreate.
 */
class CreateCustomMagazineActivity : FlipboardActivity() {
    private val contentSheetView: View by bindActivityView(ViewIds.content_sheet)
    private val spaceView: View by bindActivityView(ViewIds.space)
    val titleView: FLEditText by bindActivityView(ViewIds.title)
    private val descriptionView: FLEditText by bindActivityView(ViewIds.description)
    private val createButton: IconButton by bindActivityView(ViewIds.create_button)
    private val privacyTextView: TextView by bindActivityView(ViewIds.privacy_text)
    private val privacyToggle: SwitchCompat by bindActivityView(ViewIds.privacy_toggle)
    private val modeTextView: TextView by bindActivityView(ViewIds.mode_text)
    private val viewFlipper: ViewFlipper by bindActivityView(ViewIds.view_flipper)

    /**
     * The initializer stores BoardMode in the backing field without running this setter, so the
     * first real assignment happens in onCreate. Any mode other than BoardMode, the picker steps
     * included, shows the magazine privacy text, a visible toggle and the magazine label. A
     * stepIndex of 0, 1 or 2 selects the flipper child, which must already have been added.
     */
    var mode: Mode = Mode.BoardMode()
        set(newMode) {
            // Drop the current back handler unless we are moving on to a later step.
            if (field.stepIndex >= newMode.stepIndex) {
                field.onBackPressedListener?.let { removeOnBackPressedListener(it) }
            }
            val isBoard = newMode is Mode.BoardMode
            privacyTextView.setText(if (isBoard) StringIds.privacy_info_board else StringIds.privacy_info_magazine)
            field = newMode
            viewFlipper.displayedChild = newMode.stepIndex

            // The new mode's handler is added after the field changes. Returning from
            // ConfirmBackMode (2) to SourcePickerMode (1) removes the confirm handler above and
            // adds the picker's handler here.
            newMode.onBackPressedListener?.let { addOnBackPressedListener(it) }
            // INVISIBLE rather than GONE keeps the toggle's space in the layout, so the form does
            // not shift between modes.
            privacyToggle.visibility = if (isBoard) View.INVISIBLE else View.VISIBLE
            modeTextView.setText(if (isBoard) StringIds.mode_board else if (newMode is Mode.GroupMagazineMode) StringIds.mode_group_magazine else StringIds.mode_magazine)
        }

    /**
     * Remote ids of the sources picked in SourceBoard. createBoard sends them, and popMode uses
     * them to choose the button color. Going back from the picker to BoardMode does not clear
     * them.
     */
    private var remoteIds: List<String> = emptyList()

    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null
    /**
     * Search sheet that showPresenter adds as flipper child 2. popMode removes it and resets this
     * to null, so a second pop leaves the flipper alone.
     */
    private var containerView: View? = null

    /**
     * A small back stack of form steps. Each pushed mode records the mode it replaced in lastMode,
     * along with the back handler it needs. The three root modes have step 0, no predecessor and
     * no handler.
     */
    sealed class Mode private constructor(
        val stepIndex: Int,
        val lastMode: Mode?,
        val onBackPressedListener: FlipboardActivity.OnBackPressedListener?
    ) {
        class BoardMode : Mode(0, null, null)
        class MagazineMode : Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)
        class SourcePickerMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)
        class ConfirmBackMode(lastMode: Mode, onBackPressedListener: FlipboardActivity.OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * These integer keys travel in the magazine_type extra. onCreate maps 1 and 2 back to modes
     * and treats any other value, including a missing extra, as Board.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2);
    }

    override fun getScreenName() = "create_custom_magazine"

    /**
     * Pushes the search sheet built by ContentSheetBuilder as step 2. Picking a section adds it to
     * the presenter and pops back to the picker. A back press or a create tap in ConfirmBackMode
     * performs the same pop without adding anything.
     */
    private fun showPresenter(presenter: SourceBoard) {
        val view = ContentSheetBuilder(this, null, true) { section ->
            presenter.addSections(section)
            popMode()
        }.build()
        containerView = view
        viewFlipper.addView(view)
        // The animations are set before the mode change alters displayedChild, so the switch to
        // the new child is animated.
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_out)
        setCreateEnabled(true)
        mode = Mode.ConfirmBackMode(mode, FlipboardActivity.OnBackPressedListener {
            popMode()
            true
        })
    }

    /**
     * Undoes the last push: it removes any search sheet, then restores lastMode through the
     * setter, which switches the flipper child and the back handler. It then recolors the button
     * according to whether any sources are picked. From ConfirmBackMode it returns to
     * SourcePickerMode; a root mode has no lastMode and stays as it is.
     */
    private fun popMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_out)
        containerView?.let { viewFlipper.removeView(it) }
        containerView = null

        mode.lastMode?.let { mode = it }

        setCreateEnabled(remoteIds.isNotEmpty())
    }

    /**
     * Creates a board from the picked sources, records it in the user session and optionally adds
     * it to favorites, then reports the id to the caller and closes.
     */
    private fun createBoard(title: String, description: String, remoteIds: List<String>) {
        createButton.showLoading(getString(StringIds.creating))

        // first() throws on an empty results list, and that exception inside flatMap reaches
        // doOnError just like a network failure. With addToHome, the favorite request must
        // complete before the response moves on, and its emitted value is replaced by the
        // response.
        FlipboardManager.instance.flapClient.api
            .createBoard(title, if (description.isBlank()) null else description, remoteIds)
            .ioThread()
            .flatMap { response ->
                val board = response.results.first()
                UserSession.updates.send(BoardRequest(FlipboardManager.instance.currentUser, board.remoteid))
                if (addToHome) {
                    FavoritesManager.addFavorite(Section(board), "board_creation").map { response }
                } else {
                    Observable.just(response)
                }
            }
            .mainThread()
            .doFinally {
                // doFinally restores the button label after success, error or disposal alike.
                createButton.showContent()
            }
            .doOnError { t ->
                MagazineActions.submitSectionEvent("bag_feed", 0, navFrom)
                // CarouselLimitException gets its own message. Any other error, an empty result
                // included, shows the generic one.
                val messageResource = if (t is CarouselLimitException) StringIds.carousel_limit_error else StringIds.generic_error
                AlertDialogFragment().apply {
                    setTitle(StringIds.error_title)
                    setMessage(messageResource)
                }.showIfActive(this, "error_creating_board")
                t.printStackTrace()
            }
            .doOnNext { response ->
                val board = response.results[0]
                MagazineActions.submitSectionEvent("bag_feed", 1, navFrom, board)
                // The caller reads magazine_id and add_to_home from this result. finish then runs
                // the slide-out animation before the activity really closes.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("magazine_id", board.remoteid)
                    putExtra("add_to_home", addToHome)
                })
                finish()
            }
            .subscribe(NoOpConsumer())
    }

    /**
     * Creates a magazine or group magazine with the visibility chosen by the toggle, where a
     * checked toggle means private. A blank or missing description is sent as null.
     */
    private fun galleNex() {
        val visibility = if (privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(StringIds.creating))

        // A response without a magazine becomes an IllegalArgumentException, so it takes the same
        // error path as a failed request. The new magazine is added to the current user before the
        // optional favorite step.
        FlipboardManager.instance.flapClient.api
            .galleNex(titleView.text.toString(), descriptionView.text?.toString()?.takeUnless { it.isBlank() }, visibility.key)
            .ioThread()
            .map { it.magazine ?: throw IllegalArgumentException("Server sent a null magazine") }
            .flatMap { magazine ->
                FlipboardManager.instance.currentUser.addMagazine(magazine)

                if (addToHome) {
                    // The favorite Section is flagged private when the server reports the private
                    // visibility, not when the toggle was checked.
                    FavoritesManager.addFavorite(Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, magazine.magazineVisibility == MagazineVisibility.privateMagazine), "magazine_creation").map {
                        magazine
                    }
                } else {
                    Observable.just(magazine)
                }
            }
            .mainThread()
            .doFinally {
                createButton.showContent()
            }
            .doOnError { t ->
                submitMagazineVisibilityEvent(visibility, 0, navFrom, null)
                AlertDialogFragment().apply {
                    setTitle(StringIds.error_title)
                    setMessage(StringIds.generic_error)
                }.showIfActive(this, "error_creating_magazine")
                t.printStackTrace()
            }
            .doOnNext { magazine ->
                if (mode is Mode.GroupMagazineMode) {
                    // For group magazines, the section is taken from the user if present;
                    // otherwise it is built from the response, with the inverse of
                    // isMagazineVisible as its private flag. A topic request is sent only when the
                    // rootTopicId extra is non-blank, and it carries the title extra from the
                    // intent, not the typed title.
                    val user = FlipboardManager.instance.currentUser
                    val section = user.findSection(magazine.remoteid) ?: Section(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, !magazine.isMagazineVisible)
                    rootTopicId?.takeIf { !it.isBlank() }?.let { topic ->
                        UserSession.updates.send(SectionTopicRequest(user, section, topic, title))
                    }
                }

                // The success event uses code 1 with the description length and the remote id
                // passed through stripAuthPrefix. The error path sends code 0 with no magazine
                // data.
                submitMagazineVisibilityEvent(visibility, 1, navFrom, magazine.description?.length, stripAuthPrefix(magazine.remoteid), magazine.title)

                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("magazine_id", magazine.remoteid)
                    putExtra("add_to_home", addToHome)
                    // magazine_was_group is only ever put as true, so for plain magazines callers
                    // find it absent.
                    if (mode is Mode.GroupMagazineMode) {
                        putExtra("magazine_was_group", true)
                    }
                })
                finish()
            }
            .subscribe(NoOpConsumer())
    }

    /**
     * Starts the sheet below its resting place by its own height plus the button's, then slides
     * both up over 300 ms. Example: a 600 px sheet and a 120 px button start at translationY 720.
     * It relies on measured heights, hence the post in onCreate.
     */
    private fun animateIn() {
        contentSheetView.translationY = contentSheetView.height + createButton.height.toFloat()
        contentSheetView.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)

        createButton.translationY = createButton.height.toFloat()
        createButton.animate().translationY(0f).setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    /**
     * Pushes the source picker as step 1. The presenter reports picked sources through
     * sourcesUpdated, which recolors the button and replaces remoteIds, and requests the search
     * sheet through showSearch.
     */
    private fun showFeedPicker() {
        val presenter = SourceBoard(this, sourcesUpdated = { sources ->
            setCreateEnabled(sources.isNotEmpty())
            remoteIds = sources.map { it.remoteId }
        }, showSearch = { showPresenter(it) })

        viewFlipper.addView(presenter.view)
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_in)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AnimIds.flipper_out)
        // Back from the picker removes its view and resets the button label and color. It then
        // goes straight to a fresh BoardMode rather than lastMode, while the typed title and
        // description stay in place.
        mode = Mode.SourcePickerMode(mode, FlipboardActivity.OnBackPressedListener {
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimIds.flipper_in)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this@CreateCustomMagazineActivity, AnimIds.flipper_out)
            viewFlipper.removeView(presenter.view)

            createButton.setText(StringIds.create_default)
            setCreateEnabled(true)
            mode = Mode.BoardMode()
            true
        })
        createButton.setText(StringIds.create_board)
        // The button starts in the disabled color until sourcesUpdated reports a non-empty list.
        setCreateEnabled(false)
        createButton.fadeIn()
    }

    private fun showDiscardDialog() {
        // Confirming closes through the animated finish; cancel only dismisses the dialog.
        MaterialAlertDialogBuilder(this).setTitleRes(StringIds.discard_title)
                .setMessage(StringIds.discard_message)
                .setPositiveButton(StringIds.discard_confirm) { _, _ ->
                    finish()
                }
                .setNegativeButton(StringIds.cancel) { _, _ -> }
                .show()
    }

    private fun handleCloseRequest() {
        // Closes at once only when both fields are blank; any typed text first asks for
        // confirmation.
        if (!titleView.text.isNullOrBlank() || !descriptionView.text.isNullOrBlank()) {
            showDiscardDialog()
        } else {
            finish()
        }
    }

    /**
     * Only the text color changes and the button stays clickable, so the click handler's own
     * checks decide what a tap does.
     */
    private fun setCreateEnabled(enabled: Boolean) {
        createButton.setTextColor(getColorCompat(if (enabled) ColorIds.create_button_enabled else ColorIds.create_button_disabled))
    }

    // Slides the sheet and the button out before the activity actually finishes.
    override fun finish() {
        // At step 0 only the sheet slides out. At later steps the whole flipper, which holds the
        // picker or search sheet, slides down by its height plus the button height.
        val viewToAnimate = if (viewFlipper.displayedChild == 0) contentSheetView else viewFlipper

        viewToAnimate.animate()
                .translationY(viewToAnimate.height + createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The real finish runs only when the slide ends, and the zero transition
                        // keeps the system animation from playing on top of it.
                        super@CreateCustomMagazineActivity.finish()
                        overridePendingTransition(0, 0)
                    }
                })

        createButton.animate()
                .translationY(createButton.height.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
    }

    /**
     * A back press goes through the same discard check as a tap on the space view.
     */
    override fun onBackPressed() = handleCloseRequest()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_create_custom_magazine)
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        // Null when the visibility extra is absent; true only when it equals the private key.
        val prefillPrivate = intent.getStringExtra("extra_prefill_magazine_visibility")?.equals(MagazineVisibility.privateMagazine.key)

        val magazineTypeID = intent.getIntExtra("magazine_type", 0)

        // Type 1 opens a magazine form, type 2 a group magazine form, and any other value, the
        // default 0 included, a board form. This assignment runs the setter, so it has to follow
        // setContentView.
        mode = if (magazineTypeID == MagazineType.Magazine.key) {
            Mode.MagazineMode()
        } else if (magazineTypeID == MagazineType.GroupMagazine.key) {
            Mode.GroupMagazineMode()
        } else {
            Mode.BoardMode()
        }
        // Without a visibility prefill, group magazines default to private and the other types to
        // public.
        privacyToggle.isChecked = prefillPrivate ?: (mode is Mode.GroupMagazineMode)

        spaceView.setOnClickListener { handleCloseRequest() }

        // textChanges emits the current text on subscribe, so the button color is set right away.
        // distinctUntilChanged reacts only when the title switches between blank and non-blank,
        // which is also the only time the required-title error is cleared. Example: typing "a"
        // then "ab" emits true once.
        titleView.textChanges()
                .map { !it.isBlank() }
                .distinctUntilChanged()
                .doOnNext { enabled ->
                    setCreateEnabled(enabled)
                    titleView.error = null
                }
                .subscribe()
        // The prefill is set after subscribing, so it also flows through the stream above.
        prefillTitle?.let {
            titleView.setText(it)
        }
        titleView.requestFocus()
        createButton.setText(if (mode is Mode.GroupMagazineMode) StringIds.create_group_magazine else StringIds.create_default)
        // A blank title blocks every step and shows the required-field error. Otherwise a board
        // form opens the picker, the picker creates the board, the search step pops back, and
        // magazine forms create directly.
        createButton.setOnClickListener {
            if (titleView.text.toString().isBlank()) {
                titleView.requestFocus()
                titleView.error = getString(StringIds.title_required)
            } else {
                when (mode) {
                    is Mode.BoardMode -> showFeedPicker()
                    is Mode.SourcePickerMode -> createBoard(titleView.text.toString(), descriptionView.text.toString(), remoteIds)
                    is Mode.ConfirmBackMode -> popMode()
                    is Mode.MagazineMode, is Mode.GroupMagazineMode -> galleNex()
                }
            }
        }

        // Posted so the views have been measured before animateIn reads their heights.
        contentSheetView.post {
            animateIn()
        }

        GalleNexHelper.submitTapCreateEvent(sectionId, rootTopicId, navFrom)
    }

    companion object {
        /**
         * Launches for a plain activity result. adHocId travels as rootTopicId, and the prefill
         * extras are left out when null so onCreate falls back to its defaults. The zero
         * transition leaves animateIn as the only entrance animation.
         */
        fun start(activity: Activity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int, adHocId: String?, title: String?, sectionId: String?, prefillTitle: String?, prefillPrivate: MagazineVisibility?) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra("magazine_type", type.key)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("rootTopicId", adHocId)
            intent.putExtra("title", title)
            intent.putExtra("extra_section_id", sectionId)
            if (prefillTitle != null) {
                intent.putExtra("extra_prefill_title", prefillTitle)
            }
            if (prefillPrivate != null) {
                intent.putExtra("extra_prefill_magazine_visibility", prefillPrivate.key)
            }
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(0, 0)
        }

        /**
         * Builds the same intent as start, but the result goes to the given listener through
         * startActivityWithCallback, and prefillPrivate defaults to publicMagazine instead of
         * being absent.
         */
        fun startWithListener(activity: FlipboardActivity, type: MagazineType, addToHome: Boolean, navFrom: String, requestCode: Int, adHocId: String? = null, title: String? = null, sectionId: String? = null, prefillTitle: String? = null, prefillPrivate: MagazineVisibility? = MagazineVisibility.publicMagazine, callback: FlipboardActivity.ActivityResultListener? = null) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra("magazine_type", type.key)
            intent.putExtra("add_to_home", addToHome)
            intent.putExtra("extra_nav_from", navFrom)
            intent.putExtra("rootTopicId", adHocId)
            intent.putExtra("title", title)
            intent.putExtra("extra_section_id", sectionId)
            if (prefillTitle != null) {
                intent.putExtra("extra_prefill_title", prefillTitle)
            }
            if (prefillPrivate != null) {
                intent.putExtra("extra_prefill_magazine_visibility", prefillPrivate.key)
            }
            activity.startActivityWithCallback(intent, requestCode, callback)
            activity.overridePendingTransition(0, 0)
        }
    }
}
