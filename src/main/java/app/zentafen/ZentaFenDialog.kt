/*
 * Runs a multi-step Compose dialog that takes a link with item details, or an image, and submits
 * it to magazines the user picks. The companion factory stores every input in the arguments
 * Bundle, and onCreate reads them back to seed ZentaFenViewModel, MagazinePickerViewModel and
 * MentionsViewModel, which hold all shared state. dialogContent follows
 * ZentaFenViewModel.stepState to show the magazine, content, caption or URL screen, and each
 * screen's callbacks call back into those three models. Camera and gallery results arrive through
 * activity-result launchers and go through uploadFromUri. A failed upload, submit or fetch ends in
 * showConnectivityError.
 */
package app.zentafen

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.viewModels
import com.flipboard.flip_compose.viewmodel.ZentaFenViewModel
import com.flipboard.flip_compose.viewmodel.MagazinePickerViewModel
import com.flipboard.mentions.MentionsViewModel
import dialogs.ConfirmationDialog
import app.feed.item.SourceService
import res.R
import flipboard.gui.ComposeDialogFragment
import app.selecturl.ZentaFenContentScreen
import app.selecturl.SelectMagazineScreen
import app.selecturl.SelectUrlContentScreen
import util.hideKeyboard
import zentafen.ZentaFenInjector

/**
 * The listener is held only as a constructor property and is not written to the arguments Bundle,
 * so only an instance built through the companion factory carries it into onCreate.
 */
class ZentaFenDialog(
    private val listener: FlipListener? = null
) : ComposeDialogFragment() {
    companion object {
        /**
         * Builds a dialog with no reference link, so onCreate skips the link and upload handling
         * and only applies the target service and preselected magazine.
         */
        fun newInstance(
            targetServiceId: String?,
            selectedMagazineId: String?,
            listener: FlipListener?
        ): ZentaFenDialog = createWithArguments(null, listener, targetServiceId, selectedMagazineId)

        /**
         * Every value goes into the Bundle under a fixed key, and onCreate reads it back under the
         * same key. Renaming a key on one side alone makes that value arrive as null.
         */
        fun createWithArguments(
            referenceLink: String?,
            listener: FlipListener?,
            targetServiceId: String?,
            selectedMagazineId: String? = null,
            itemThumbnail: String? = null,
            itemTitle: String? = null,
            flipAttributionAvatar: String? = null,
            flipAttributionName: String? = null,
            itemAttributionName: String? = null,
            fromSectionId: String? = null,
            itemType: String? = null,
            itemText: String? = null,
            itemSocialId: String? = null,
            itemService: String? = null,
            dateCreated: Long = Long.MIN_VALUE
        ): ZentaFenDialog {
            return ZentaFenDialog(listener).apply {
                arguments = Bundle().apply {
                    putString("targetServiceId", targetServiceId)
                    putString("selectedMagazineId", selectedMagazineId)
                    putString("referenceLink", referenceLink)
                    putString("itemThumbnail", itemThumbnail)
                    putString("itemTitle", itemTitle)
                    putString("flipAttributionAvatar", flipAttributionAvatar)
                    putString("flipAttributionName", flipAttributionName)
                    putString("itemAttributionName", itemAttributionName)
                    putString("itemType", itemType)
                    putString("itemText", itemText)
                    putString("fromSectionId", fromSectionId)
                    putString("itemSocialId", itemSocialId)
                    putString("itemService", itemService)
                    // dateCreated defaults to Long.MIN_VALUE, so newInstance also stores that
                    // value, and onCreate passes it on as updatedAt.
                    putLong("dateCreated", dateCreated)
                }
            }
        }
    }

    /**
     * Each model is created lazily on first access and scoped to this fragment, so the composables
     * below and the launcher callbacks share the same instances.
     */
    private val zentaFenModel: ZentaFenViewModel by viewModels()
    private val mentionsModel: MentionsViewModel by viewModels()
    private val magazinePickerModel: MagazinePickerViewModel by viewModels()
    /**
     * lateinit, so it must be assigned before showResendEmailDialog first calls it. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var getEmailCurrentUser: () -> String?

    override fun onAttach(context: Context) {
        // Injection runs in onAttach, which comes before onCreate and before any composition reads
        // injected members.
        super.onAttach(context)
        (generatedComponent() as ZentaFenInjector).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering the listener first means the model already has it when the link or upload
        // work below starts.
        listener?.let { zentaFenModel.setFlipComposeListener(it) }

        // A reference link marks the magazine as restricted, so the content screen later gets
        // canChangeMagazine = false through hasMagazineRestriction.
        arguments?.let { args ->
            args.getString("referenceLink")?.let { referenceLink ->
                zentaFenModel.setMagazineRestricted(true)
                // A link that is not http or https, such as a content: URI, is treated as a local
                // image and uploaded. Only network URLs go to zentaFen together with the item
                // metadata.
                if (!URLUtil.isNetworkUrl(referenceLink)) {
                    uploadFromUri(Uri.parse(referenceLink))
                } else {
                    // publishedAt and mediaType are always null here. updatedAt gets the stored
                    // dateCreated, which is Long.MIN_VALUE when the caller gave none.
                    zentaFenModel.zentaFen(
                        url = referenceLink,
                        imageUrl = args.getString("itemThumbnail"),
                        flipTitle = args.getString("itemTitle"),
                        authorAvatarUrl = args.getString("flipAttributionAvatar"),
                        authorName = args.getString("flipAttributionName"),
                        authorUsername = args.getString("itemAttributionName"),
                        publishedAt = null,
                        type = args.getString("itemType"),
                        flipDescription = args.getString("itemText"),
                        mediaType = null,
                        service = args.getString("itemService"),
                        updatedAt = args.getLong("dateCreated"),
                    )
                }
            }
        }

        // selectMagazine is called even when no magazine id was passed, so the picker receives
        // null in that case.
        magazinePickerModel.selectMagazine(magazineId = arguments?.getString("selectedMagazineId"))

        // Plain let rather than ?.let, so this block runs even without a target service. urlText
        // is then set to null, and mentions are initialized with SourceService.flipboard.name.
        arguments?.getString("targetServiceId").let { targetServiceId ->
            zentaFenModel.urlText = targetServiceId
            zentaFenModel.selectMagazineId(arguments?.getString("selectedMagazineId"))
            mentionsModel.initialize(targetServiceId ?: SourceService.flipboard.name)
        }
    }

    override fun onResume() {
        super.onResume()
        // syncCurrentUser runs on every resume, not just once, so the current user is refreshed
        // each time the dialog returns to the foreground.
        zentaFenModel.syncCurrentUser()
    }

    /**
     * Returns true in every case. The dialog is dismissed and reset to the magazine step only when
     * goBackStep reports true.
     */
    override fun handleOnBackPressed(): Boolean {
        if (zentaFenModel.goBackStep()) {
            dismiss()
            zentaFenModel.resetToMagazines()
        }
        return true
    }

    /**
     * Launchers are registered as property initializers, during construction, because AndroidX
     * requires registration before the fragment is created.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            zentaFenModel.imageUri?.let { uri ->
                uploadFromUri(uri, fromCamera = true)
                zentaFenModel.imageUri = null
            }
        } else {
            // If the capture is cancelled or fails, the status is cleared and nothing is uploaded.
            zentaFenModel.clearStatus()
        }
    }

    /**
     * GetContent returns null when the user backs out of the picker, and then nothing happens.
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { selectedUri -> uploadFromUri(selectedUri) }
    }

    /**
     * fromCamera becomes shouldDelay, so only camera captures ask the model to delay the upload.
     * The model's callback receives an error, and any non-null error shows the connectivity toast.
     */
    private fun uploadFromUri(uri: Uri, fromCamera: Boolean = false) {
        zentaFenModel.uploadSelectedImage(
            context = requireContext(),
            imageUri = uri,
            shouldDelay = fromCamera
        ) { error ->
            if (error != null) { showConnectivityError() }
        }
    }

    /**
     * Both remember calls capture their value once, at first composition. Later changes to
     * hasMagazineRestriction or isContentReady do not switch the layout branch or the magazine
     * lock.
     */
    override val dialogContent: @Composable () -> Unit = {
        val currentScreen by zentaFenModel.stepState.collectAsState()
        val isSubmitting by zentaFenModel.submittingState.collectAsState()
        val isMagazineRestricted = remember { zentaFenModel.hasMagazineRestriction }
        val useSlideTransitions = remember { !zentaFenModel.isContentReady }
        if (!useSlideTransitions) {
            // When content is already ready, screens crossfade over 600 ms. AddCaption and any
            // other step render nothing in this branch.
            Crossfade(targetState = currentScreen, animationSpec = tween(600)) { screen ->
                when (screen) {
                    ZentaFenViewModel.CreateStep.SelectMagazines -> SelectMagazine(onBackPressed = ::handleOnBackPressed)
                    ZentaFenViewModel.CreateStep.SelectContent -> SelectFlipContent(
                        isAddingCaption = false,
                        canChangeMagazine = !isMagazineRestricted,
                        isSubmitting = isSubmitting,
                        onBackPressed = {
                            view?.let { currentView ->
                                currentView.context?.let { context -> hideKeyboard(currentView) }
                            }
                            handleOnBackPressed()
                        }
                    )
                    ZentaFenViewModel.CreateStep.SelectUrl -> SelectUrlContent(onBackPressed = ::handleOnBackPressed)
                    ZentaFenViewModel.CreateStep.AddCaption -> {}
                    else -> {}
                }
            }
        } else {
            // When content is not ready, each screen has its own AnimatedVisibility, so a leaving
            // screen and an entering screen animate at the same time.
            AnimatedVisibility(
                visible = currentScreen == ZentaFenViewModel.CreateStep.SelectMagazines,
                enter = fadeIn(animationSpec = tween(600)),
                exit = fadeOut(animationSpec = tween(600))
            ) {
                SelectMagazine(onBackPressed = ::handleOnBackPressed)
            }
            // SelectContent and AddCaption share one block, so moving between them keeps
            // SelectFlipContent composed and only flips isAddingCaption, with no enter or exit
            // animation.
            AnimatedVisibility(
                visible = currentScreen == ZentaFenViewModel.CreateStep.SelectContent ||
                    currentScreen == ZentaFenViewModel.CreateStep.AddCaption,
                enter = if (currentScreen == ZentaFenViewModel.CreateStep.SelectContent) {
                    fadeIn(animationSpec = tween(600))
                } else {
                    slideInHorizontally(animationSpec = tween(600), initialOffsetX = { it }) +
                        fadeIn(animationSpec = tween(600))
                },
                exit = if (currentScreen == ZentaFenViewModel.CreateStep.SelectContent) {
                    fadeOut(animationSpec = tween(600))
                } else {
                    slideOutHorizontally(animationSpec = tween(600), targetOffsetX = { it }) +
                        fadeOut(animationSpec = tween(600))
                }
            ) {
                SelectFlipContent(
                    isAddingCaption = currentScreen == ZentaFenViewModel.CreateStep.AddCaption,
                    canChangeMagazine = !isMagazineRestricted,
                    isSubmitting = isSubmitting,
                    onBackPressed = {
                        view?.let { currentView ->
                            currentView.context?.let { context -> hideKeyboard(currentView) }
                        }
                        handleOnBackPressed()
                    }
                )
            }
            AnimatedVisibility(
                visible = currentScreen == ZentaFenViewModel.CreateStep.SelectUrl,
                enter = fadeIn(animationSpec = tween(600)),
                exit = fadeOut(animationSpec = tween(600))
            ) {
                SelectUrlContent(onBackPressed = ::handleOnBackPressed)
            }
        }
    }

    @Composable
    fun SelectFlipContent(
        isAddingCaption: Boolean,
        canChangeMagazine: Boolean,
        isSubmitting: Boolean,
        onBackPressed: () -> Unit
    ) {
        // statusFlow and the mention suggestions are collected as state, so a new emission
        // recomposes the content screen.
        val flipContent by zentaFenModel.statusFlow.collectAsState()
        val mentionSuggestions by mentionsModel.getMentions().collectAsState(initial = emptyList())
        // mentionTracker is read once per composition. The submit and trigger lambdas below use
        // this snapshot, not a fresh read.
        val mentionTracker = mentionsModel.getMentionsStringState().value
        ZentaFenContentScreen(
            flipContent,
            zentaFenModel.urlText,
            isAddingCaption,
            isSubmitting,
            zentaFenModel.hasCamera(requireContext()),
            mentionsModel.isFlipboardServiceSelected(),
            zentaFenModel.currentUserName() ?: "",
            zentaFenModel.getAvatarUrl(SourceService.flipboard.name),
            mentionSuggestions,
            canChangeMagazine,
            zentaFenModel.canSubmit(mentionTracker),
            {
                // Header: caption screen, or flipping to a service other than Flipboard
                if (isAddingCaption) {
                    getString(R.string.add_caption_title)
                } else if (zentaFenModel.urlText != SourceService.flipboard.name) {
                    getString(R.string.flip_to_service_title, zentaFenModel.displayUrl)
                } else {
                    null
                }
            },
            mentionsModel.getTextFieldValueState().value,
            mentionTracker,
            {
                // The model is told about the new text, and the same value is returned unchanged
                // to the screen.
                mentionsModel.onMentionInputTextUpdated(it)
                it
            },
            { mention -> mentionsModel.selectMention(mention) },
            {
                // A mention trigger is inserted only when no mention query is already open, so
                // repeated taps do not stack triggers.
                if (!mentionTracker.isQueryActive) {
                    mentionsModel.insertMentionTrigger()
                }
            },
            ::startGalleryAction,
            ::startCameraAction,
            zentaFenModel::showSelectUrl,
            onBackPressed,
            zentaFenModel::clearStatus,
            {
                // Outside caption mode, the action submits directly. In caption mode, it hides the
                // keyboard and returns to magazine selection instead.
                if (!isAddingCaption) {
                    zentaFenModel.submitFlip(
                        magazinePickerModel.selectedMagazine.value,
                        mentionTracker,
                        magazinePickerModel.filteredMyMagazines.value,
                        magazinePickerModel.filteredContributorMagazines.value
                    ) { error ->
                        if (error != null) {
                            showConnectivityError()
                        } else {
                            // dismissAllowingStateLoss is used because the callback may arrive
                            // after the fragment's state is saved, when a plain dismiss would
                            // throw. The model is reset after dismissal so a reused model starts
                            // at the magazine step.
                            dismissAllowingStateLoss()
                            zentaFenModel.resetToMagazines()
                        }
                    }
                } else {
                    view?.let { currentView ->
                        currentView.context?.let { context -> hideKeyboard(currentView) }
                    }
                    zentaFenModel.showSelectMagazines()
                    // Mentions are cleared only when the caption is blank, so a typed caption
                    // survives the return to the magazine list.
                    if (mentionTracker.text.isBlank()) {
                        mentionsModel.clear()
                    }
                }
            }
        )
    }

    @Composable
    fun SelectMagazine(onBackPressed: () -> Unit) {
        val selectedMagazineIds by magazinePickerModel.selectedMagazineIds.collectAsState()
        val magazines by magazinePickerModel.sortedMagazines.collectAsState()
        val mentionTracker = mentionsModel.getMentionsStringState().value
        SelectMagazineScreen(
            magazinePickerModel.sortType,
            selectedMagazineIds,
            magazines,
            zentaFenModel.currentUserName() ?: "",
            zentaFenModel.getAvatarUrl(SourceService.flipboard.name),
            mentionTracker,
            magazinePickerModel::search,
            magazinePickerModel::changeSortType,
            { selectedMagazine ->
                val magazineId = selectedMagazine.id
                // A selectable magazine is submitted at once with only that id. Any other magazine
                // is handed to onMagazineSelected instead.
                if (zentaFenModel.isMagazineSelectable(selectedMagazine)) {
                    magazinePickerModel.updateMagazineSelection(magazineId)
                    zentaFenModel.setMagazineIds(listOf(magazineId))
                    zentaFenModel.submitFlip(
                        magazinePickerModel.selectedMagazine.value,
                        mentionsModel.getMentionsStringState().value,
                        magazinePickerModel.filteredMyMagazines.value,
                        magazinePickerModel.filteredContributorMagazines.value
                    ) { error ->
                        if (error != null) {
                            showConnectivityError()
                        } else {
                            dismissAllowingStateLoss()
                            zentaFenModel.resetToMagazines()
                        }
                    }
                } else {
                    zentaFenModel.onMagazineSelected(selectedMagazine)
                }
            },
            {
                // This only registers a callback with the model. The fetch and possible dismissal
                // run later, when the model reports a created magazine name.
                zentaFenModel.setCreatedCallback { magazineName ->
                    zentaFenModel.fetchMagazines(
                        magazineName,
                        mentionsModel.getMentionsStringState().value,
                        magazinePickerModel::updateAndGetMagazines
                    ) { error ->
                        if (error != null) {
                            showConnectivityError()
                        } else {
                            dismissAllowingStateLoss()
                            zentaFenModel.resetToMagazines()
                        }
                    }
                }
            },
            { zentaFenModel.showAddCaption() },
            { mentionsModel.clear() },
            onBackPressed
        )
        // The resend-email dialog is composed inside the magazine screen, so it can appear only
        // while that step is showing.
        showResendEmailDialog()
    }

    @Composable
    fun SelectUrlContent(onBackPressed: () -> Unit) {
        SelectUrlContentScreen(zentaFenModel::onUrlEntered, onBackPressed)
    }

    @Composable
    private fun showResendEmailDialog() {
        // Visibility comes from the model, so both the dismiss and confirm actions hide the dialog
        // through setResendEmailDialogVisible(false). Confirm then requests a new verification
        // email.
        AnimatedVisibility(visible = zentaFenModel.isResendEmailDialogVisible()) {
            ConfirmationDialog(
                onDismissRequest = { zentaFenModel.setResendEmailDialogVisible(false) },
                title = { Text(stringResource(R.string.resend_email_title)) },
                onConfirm = {
                    zentaFenModel.setResendEmailDialogVisible(false)
                    zentaFenModel.resendEmailVerification()
                },
                confirmText = stringResource(R.string.resend_email_button),
                dismissText = stringResource(R.string.cancel),
                text = {
                    Text(stringResource(R.string.resend_email_message, getEmailCurrentUser() ?: ""))
                }
            )
        }
    }

    /**
     * Picks the toast text from the network state. No active network, or one that is not
     * connected, gives no_internet_connection, and otherwise flip_error_generic is shown.
     */
    @SuppressLint("MissingPermission")
    private fun showConnectivityError() {
        val connectivityManager = requireContext().getSystemService(
            Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnected
        val message = if (isConnected) {
            requireContext().getString(R.string.flip_error_generic)
        } else requireContext().getString(R.string.no_internet_connection)
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        // The uploading flag is cleared after every error, whatever its cause, so the UI leaves
        // its uploading state.
        zentaFenModel.setUploading(false)
    }

    /**
     * If createTempImageUri returns null, the camera is not launched. Otherwise the URI is stored
     * in the model first, because the camera result carries only a success flag.
     */
    private fun startCameraAction() {
        zentaFenModel.createTempImageUri(requireContext())?.let { uri ->
            zentaFenModel.imageUri = uri
            cameraLauncher.launch(uri)
        }
    }

    private fun startGalleryAction() {
        // The MIME filter limits the picker to images of any subtype.
        galleryLauncher.launch("image/*")
    }
}
