/*
 * Shows a full-screen Compose dialog for creating or editing a magazine: a title and description
 * editor, a privacy switch, the author's avatar and by-line. The two factory methods put the
 * settings into the arguments bundle. On a first creation, onCreate copies them into the
 * GalleNexViewModel, and the composables then read and write its title, description, privacy and
 * loading state. The check button hands saving to the view model and closes the dialog once a
 * magazine comes back. Back presses go through confirmDiscard, which asks before throwing away
 * typed text. The view model is only assigned in onCreate, so no composable or back handling may
 * run before it.
 */
package app.gallenex

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import app.ui.avatar.UserAvatar
import app.ui.button.FLIconButtonPainter
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.startup.setTitleRes
import flipboard.gui.ComposeDialogFragment
import flipboard.activities.FlipboardActivity.ActivityResultListener
import flipboard.galleNex.GalleNexViewModel
import flipboard.gui.board.GalleNexHelper
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R.string as Strings
import app.theme.FLColors
import app.ui.textview.TagTextStyles

/**
 * The listener is not used by the dialog itself; onCreate hands it to the view model as
 * resultLauncher when it is non-null.
 */
class GalleNexDialog(private val listener: ActivityResultListener? = null) : ComposeDialogFragment() {

    /**
     * Assigned in onCreate. Every composable and confirmDiscard reads it, and touching it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GalleNexViewModel

    private val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(FLColors.background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            showTopBar()

            // weight(1f, true) makes this column fill all height left over by the two bars, so the
            // bottom bar stays pinned to the bottom edge however short the form is.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, true)
            ) {
                showContent()
            }

            showBottomBar()
        }
    }

    /**
     * Returns the same stored lambda on every read, so the base class is always given one stable
     * content function.
     */
    override val dialogContent: @Composable () -> Unit get() = content

    @Composable
    private fun showBottomBar() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tapping anywhere on the row flips the flag, and the switch writes the same field, so
            // both ways of changing it stay in step with what the switch shows.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { viewModel.isPrivate = !viewModel.isPrivate },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(Strings.make_private),
                    color = colorResource(FLColors.primary_text),
                    style = TagTextStyles.Body.label
                )
                Switch(
                    checked = viewModel.isPrivate,
                    onCheckedChange = { isChecked -> viewModel.isPrivate = isChecked },
                    colors = SwitchDefaults.colors(checkedThumbColor = colorResource(FLColors.accent))
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            Divider(
                modifier = Modifier.fillMaxWidth(),
                thickness = 1.dp
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(Strings.private_magazine_details),
                color = colorResource(FLColors.secondary_text),
                style = TagTextStyles.Body.caption
            )
        }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun showContent() {
        // Read once per composition with the default argument and used for the by-line text; the
        // avatar below asks for getAuthorDisplayName(false) separately.
        val user = viewModel.getAuthorDisplayName()

        // remember keeps the same requesters across recompositions, so the links between the two
        // fields and the first-frame focus request all point at the same objects.
        val nameFocusRequester = remember { FocusRequester() }
        val descriptionFocusRequester = remember { FocusRequester() }
        val softwareKeyboardController = LocalSoftwareKeyboardController.current

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item(key = "nameInput") {
                // Both the IME Next action and a hardware Enter key move focus to the description,
                // so the single-line title can always be left by keyboard alone.
                TextField(
                    value = viewModel.titleState,
                    onValueChange = { viewModel.titleState = it },
                    modifier = Modifier
                        .focusRequester(nameFocusRequester)
                        .onPreviewKeyEvent {
                            // Enter moves focus to the description field
                            if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                // Returning true consumes Enter before the text field sees it, so
                                // the key never reaches the title text.
                                descriptionFocusRequester.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = TagTextStyles.Title.input,
                    placeholder = { Text(text = stringResource(Strings.magazine_title_hint)) },
                    keyboardOptions = KeyboardOptions(
                        imeAction = ImeAction.Next,
                        keyboardType = KeyboardType.Text,
                        capitalization = KeyboardCapitalization.Sentences,
                        autoCorrect = false
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            descriptionFocusRequester.requestFocus()
                        }
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(FLColors.input_text),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface
                    )
                )
            }

            item(key = "descriptionInput") {
                // Enter and the IME Done action both hide the soft keyboard, so Enter never
                // inserts a line break; maxLines caps the field's height at 20 visible lines and
                // longer text scrolls inside it.
                TextField(
                    modifier = Modifier
                        .focusRequester(descriptionFocusRequester)
                        .onPreviewKeyEvent(
                            remember(softwareKeyboardController) {
                                {
                                    // Enter hides the keyboard instead of adding a new line
                                    if (it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                                        softwareKeyboardController?.hide()
                                        true
                                    } else {
                                        false
                                    }
                                }
                            }
                        ),
                    colors = TextFieldDefaults.textFieldColors(
                        textColor = colorResource(FLColors.input_text),
                        backgroundColor = MaterialTheme.colors.surface,
                        focusedIndicatorColor = MaterialTheme.colors.surface,
                        unfocusedIndicatorColor = MaterialTheme.colors.surface
                    ),
                    value = viewModel.descriptionState,
                    onValueChange = { viewModel.descriptionState = it },
                    textStyle = TagTextStyles.Body.input,
                    placeholder = { Text(text = stringResource(Strings.magazine_description_hint)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done, autoCorrect = false),
                    keyboardActions = KeyboardActions(
                        onDone = remember(softwareKeyboardController) {
                            {
                                softwareKeyboardController?.hide()
                            }
                        }
                    ),
                    maxLines = 20
                )
            }

            item(key = "userAvatar") {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    UserAvatar(
                        size = 32.dp,
                        userDisplayName = viewModel.getAuthorDisplayName(false),
                        imageUrl = viewModel.getAvatarUrl()
                    )
                }
            }

            item(key = "byLine") {
                // The spacer and the row share one list item, so the gap above the by-line moves
                // with it.
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    val byLine = stringResource(Strings.by_user, user)
                    // Formats the same localized template with a NUL marker and finds where the
                    // argument lands. With a template of "By %s" and user "Ann", byLine is "By
                    // Ann", userStart is 3, and the span 3..6 colors exactly "Ann" in any
                    // language's word order.
                    val userStart = stringResource(Strings.by_user, "\u0000").indexOf('\u0000')
                    // the user's name is highlighted inside the by-line
                    Text(
                        text = AnnotatedString(
                            byLine,
                            listOf(
                                AnnotatedString.Range(
                                    SpanStyle(color = colorResource(FLColors.primary_text)),
                                    userStart,
                                    user.length + userStart
                                )
                            )
                        ),
                        color = colorResource(FLColors.secondary_text),
                        style = TagTextStyles.Small.byLine
                    )
                }
            }
        }

        // This runs once, a frame after the first composition so the lazy list has attached the
        // title field's requester, and the dialog opens focused on the title.
        LaunchedEffect(Unit) {
            // Requesting focus on a requester that no focusable node has attached yet fails, so
            // waiting one frame is what makes the call below work.
            withFrameNanos { }
            nameFocusRequester.requestFocus()
        }
    }

    @Composable
    private fun showTopBar() {
        val context = LocalContext.current
        // The check button needs at least one non-whitespace title character, and both buttons are
        // disabled while isLoading is true so a save in progress cannot be repeated or abandoned.
        val titleNotBlank = viewModel.titleState.text.isNotBlank()
        val isLoading = viewModel.isLoading

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FLIconButtonPainter(
                painter = rememberVectorPainter(Icons.Filled.ArrowBack),
                onClick = { dialog?.onBackPressed() },
                enabled = !isLoading,
                tint = colorResource(FLColors.primary_text)
            )

            FLIconButtonPainter(
                painter = rememberVectorPainter(Icons.Filled.Check),
                onClick = {
                    viewModel.save { magazine, throwable ->
                        if (throwable != null) {
                            Toast.makeText(context, Strings.error_retry_later, Toast.LENGTH_LONG).show()
                        } else if (magazine != null) {
                            dismiss()
                        }
                    }
                },
                enabled = titleNotBlank && !isLoading,
                tint = colorResource(FLColors.primary_text)
            )
        }
    }

    /**
     * The result is true when a discard prompt was shown and the back press is treated as handled,
     * and false when there is nothing to lose.
     */
    override fun handleOnBackPressed(): Boolean = confirmDiscard()

    /**
     * The check uses isEmpty, not isBlank, so a title of only spaces still triggers the prompt.
     * When editing an existing magazine the fields start prefilled, so backing out always asks
     * unless both were cleared. Only the positive button dismisses; the negative button's empty
     * handler just closes the alert.
     */
    fun confirmDiscard(): Boolean {
        if (viewModel.titleState.text.isEmpty() && viewModel.descriptionState.text.isEmpty()) {
            return false
        }

        MaterialAlertDialogBuilder(requireContext())
            .setTitleRes(Strings.discard_magazine_title)
            .setMessage(Strings.discard_magazine_message)
            .setPositiveButton(Strings.discard_magazine_positive) { _, _ ->
                dismiss()
            }
            .setNegativeButton(Strings.cancel) { _, _ -> }
            .show()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the provider to this fragment keeps the same view model, edits included, when
        // the dialog is recreated.
        viewModel = ViewModelProvider(this)[GalleNexViewModel::class.java]

        // A recreated dialog keeps its retained view model, edits included, so only a first
        // creation reads the arguments.
        arguments?.takeIf { savedInstanceState == null }?.run {
            viewModel.referrer = getString("extra_nav_from")
            // The collapsed selection at the text's length puts the cursor after the last
            // character; a prefill of "Travel" gives TextRange(6). A missing key yields an empty
            // title.
            val prefillTitle = getString("extra_prefill_title", "")
            viewModel.titleState = TextFieldValue(text = prefillTitle, selection = TextRange(prefillTitle.length))
            // The switch starts on only when the stored key equals the private key. A missing key
            // falls back to the public key, so a bundle without visibility opens as public.
            viewModel.isPrivate = getString("extra_prefill_magazine_visibility", MagazineVisibility.publicMagazine.key) ==
                MagazineVisibility.privateMagazine.key
            // Only newInstanceFromSection stores this key. Its values replace the title and
            // privacy set above. If no magazine with that id is found, title and description
            // become empty and isPrivate becomes !(false), which is true.
            getString("magazine_id")?.let {
                val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(it)
                viewModel.magazine = magazine
                val magTitle = magazine?.title ?: ""
                viewModel.titleState = TextFieldValue(text = magTitle, selection = TextRange(magTitle.length))
                val magDescription = magazine?.description ?: ""
                viewModel.descriptionState = TextFieldValue(text = magDescription, selection = TextRange(magDescription.length))
                viewModel.isPrivate = !(magazine?.isMagazineVisible() ?: false)
            }
            // The same id serves as the share URL and as the key for looking up the section on the
            // current user.
            getString("section_id")?.let {
                viewModel.shareUrl = it
                viewModel.section = FlipboardManager.instance.currentUser.findSection(it)
            }
            // Only newInstanceFromSection stores this key, always with a MethodEventData.
            getSerializable("nav_method")?.let {
                viewModel.usageData = it as UsageEvent.MethodEventData
            }
            // Missing keys read as defaults: false here, null for the strings and 0 for the
            // request code. The section path therefore opens with add_to_home false and request
            // code 0.
            viewModel.isAddToHome = getBoolean("add_to_home", false)
            viewModel.navSource = getString("rootTopicId")
            viewModel.draft = getString("title")
            viewModel.requestCode = getInt("request_code")
            // This sits inside the first-creation block, so recreating the dialog never sends the
            // tap event a second time.
            GalleNexHelper.submitTapCreateEvent(
                viewModel.shareUrl,
                viewModel.navSource,
                viewModel.referrer
            )
        }
        // Runs on every creation, so a listener passed to a recreated dialog replaces the view
        // model's earlier resultLauncher.
        listener?.let {
            viewModel.resultLauncher = it
        }
    }

    companion object {
        /**
         * Null rootTopicId, title and sectionId are still stored as null entries, which read back
         * as null. Prefill title and visibility are stored only when non-null, so onCreate's
         * defaults of "" and public apply; passing null visibility behaves like the public
         * default.
         */
        fun newInstance(
            addToHome: Boolean,
            navFrom: String,
            requestCode: Int,
            rootTopicId: String? = null,
            title: String? = null,
            sectionId: String? = null,
            prefillTitle: String? = null,
            visibility: MagazineVisibility? = MagazineVisibility.publicMagazine,
            listener: ActivityResultListener? = null
        ): GalleNexDialog {
            val dialog = GalleNexDialog(listener)
            val args = Bundle()
            args.putBoolean("add_to_home", addToHome)
            args.putString("extra_nav_from", navFrom)
            args.putInt("request_code", requestCode)
            args.putString("rootTopicId", rootTopicId)
            args.putString("title", title)
            args.putString("section_id", sectionId)
            prefillTitle?.let { args.putString("extra_prefill_title", it) }
            visibility?.let { args.putString("extra_prefill_magazine_visibility", it.key) }
            dialog.arguments = args
            return dialog
        }

        /**
         * Opens the dialog on an existing magazine. It sets no add_to_home, request code, prefill
         * title or visibility, so onCreate applies its defaults and then overwrites title,
         * description and privacy from the magazine found by its remote id.
         */
        fun newInstanceFromSection(
            section: Section,
            magazine: Magazine,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            listener: ActivityResultListener? = null
        ): GalleNexDialog {
            val dialog = GalleNexDialog(listener)
            val args = Bundle()
            args.putString("extra_nav_from", navFrom)
            args.putString("section_id", section.sectionId)
            args.putString("magazine_id", magazine.remoteid)
            args.putSerializable("nav_method", navMethod)
            dialog.arguments = args
            return dialog
        }
    }
}
