/*
 * Shows a screen where the user types an instance name and submits it, with a loading overlay and
 * error alerts driven by the caller's state. It also holds a beta header, an alert popup and a
 * corner help button, which are small pieces the screen reuses. Typed text stays in local state
 * until Continue or the keyboard's Go action trims it and hands it to onSelectInstanceClicked. The
 * caller answers by updating uiState. Its isLoading and error fields then show or hide the overlay
 * and popup, and the OK button or back press reports dismissal through onAlertPopupDismissed.
 */
package meldetor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.button.FLButton
import app.ui.button.FLIconButtonResource
import res.DrawableIds
import kotlinx.coroutines.launch
import app.ui.textfield.FLTextField
import app.ui.textview.HtmlText
import app.ui.textview.TagTextStyles
import app.colors.ThemeColors

val buttonColors: ButtonColors
    @Composable
    get() = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(ThemeColors.accent),
        contentColor = colorResource(ThemeColors.primaryText)
    )

@Composable
fun InstanceSelectorScreen(
    uiState: MeldeTorInstanceSelectorUiState,
    betaHeaderLogoImageVector: ImageVector,
    betaColor: Color,
    instanceInputPlaceholderText: String,
    footerHtml: String?,
    onSelectInstanceClicked: (String) -> Unit,
    onAlertPopupDismissed: () -> Unit
) {
    // This scope is tied to the composition, which lets the non-suspending focus callback below
    // launch the suspending scroll animation.
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val focusManager = LocalFocusManager.current
    // The text lives only in this composition's state and starts empty. Nothing is passed in from
    // uiState.
    var instanceName by remember { mutableStateOf("") }
    // derivedStateOf recomputes only when instanceName changes. Whitespace-only input such as "
    // " counts as blank and keeps Continue disabled.
    val isButtonEnabled by remember {
        derivedStateOf {
            instanceName.isNotBlank()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(ThemeColors.background))
            .padding(horizontal = 48.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.weight(0.1f))
        ServiceBetaHeader(betaHeaderLogoImageVector, betaColor)
        Spacer(modifier = Modifier.weight(0.1f))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Enter the name of your instance:",
                color = colorResource(ThemeColors.primaryText),
                fontSize = 16.sp,
                style = TagTextStyles.Body.regular()
            )
            // On gaining focus the column scrolls to its maximum offset, bringing the bottom of
            // the form (field and Continue button) into view when the space shrinks, for example
            // under a keyboard.
            FLTextField(
                value = instanceName,
                onValueChange = { instanceName = it },
                modifier = Modifier
                    .padding(top = 8.dp)
                    .onFocusChanged { state ->
                        if (state.isFocused) {
                            coroutineScope.launch {
                                scrollState.animateScrollTo(scrollState.maxValue)
                            }
                        }
                    },
                label = "Instance Name",
                placeholder = instanceInputPlaceholderText,
                colors = TextFieldDefaults.textFieldColors(
                    textColor = colorResource(ThemeColors.primaryText),
                    backgroundColor = Color.Transparent,
                    cursorColor = colorResource(ThemeColors.secondary),
                    focusedIndicatorColor = colorResource(ThemeColors.secondary),
                    unfocusedIndicatorColor = colorResource(ThemeColors.secondary),
                    focusedLabelColor = colorResource(ThemeColors.accent),
                    unfocusedLabelColor = colorResource(ThemeColors.secondary)
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(onGo = {
                    focusManager.clearFocus()
                    if (instanceName.isNotBlank()) {
                        // The Go key has no enabled flag, so it repeats the blank check itself.
                        // Trimming turns " mastodon.social " into "mastodon.social".
                        onSelectInstanceClicked(instanceName.trim())
                    }
                })
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The click handler does no blank check of its own. It depends on enabled =
            // isButtonEnabled to block empty submissions. Clearing focus first drops the cursor
            // and hides the keyboard before the caller acts.
            FLButton(
                text = "Continue",
                onClick = {
                    focusManager.clearFocus()
                    onSelectInstanceClicked(instanceName.trim())
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
                enabled = isButtonEnabled,
                colors = buttonColors,
                shape = RoundedCornerShape(8.dp)
            )
        }
        // The footer and its spacer appear only when footerHtml is non-null. It is drawn in white
        // whatever the theme.
        footerHtml?.let {
            Spacer(modifier = Modifier.height(16.dp))
            // 17 is the centered gravity
            HtmlText(htmlString = it, gravity = 17, color = Color.White)
        }
        // This weighted spacer takes ten times the share of each 0.1 spacer above.
        Spacer(modifier = Modifier.weight(1f))
    }
    // Visibility follows uiState.isLoading alone, and the overlay fades in and out instead of
    // appearing abruptly.
    AnimatedVisibility(
        visible = uiState.isLoading,
        enter = fadeIn(),
        exit = fadeOut(),
        content = {
            FullScreenLoadingView()
        }
    )
    // The popup is shown for any error other than NONE. The when below still lists NONE so it
    // stays exhaustive over ErrorType.
    AnimatedVisibility(
        visible = uiState.error != ErrorType.NONE,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        when (uiState.error) {
            ErrorType.NONE -> Unit
            // The connection error always uses fixed text, even if the server sent a message.
            ErrorType.CONNECTION -> AlertPopup(
                title = "Error",
                message =
                    "It looks like there might be an issue with the internet connection. Please try again.",
                confirmButton = AlertButtonConfig(
                    label = "OK",
                    onClick = onAlertPopupDismissed
                )
            )
            // A message from the server takes priority. The built-in hint with example hostnames
            // is used only when errorMessageFromServer is null.
            ErrorType.NO_INSTANCE -> AlertPopup(
                title = "Error",
                message = uiState.errorMessageFromServer
                    ?: "We are unable to login to this instance. Please check that the provided hostname is correct.\n\n e.g. mastodon.social, social.example, mstdn.social",
                confirmButton = AlertButtonConfig(
                    label = "OK",
                    onClick = onAlertPopupDismissed
                )
            )
            // This follows the same fallback rule as NO_INSTANCE, with a generic retry message.
            ErrorType.UNKNOWN -> AlertPopup(
                title = "Error",
                message = uiState.errorMessageFromServer
                    ?: "An error occured when validating your instance. Please try again.",
                confirmButton = AlertButtonConfig(
                    label = "OK",
                    onClick = onAlertPopupDismissed
                )
            )
        }
    }
    // The handler is enabled only while an error is shown, so back closes the popup through the
    // same callback as OK. With no error, back goes to whatever handler sits below.
    BackHandler(uiState.error != ErrorType.NONE) {
        onAlertPopupDismissed()
    }
}

/**
 * Emits an image and a text with no wrapper layout, so the caller's layout places them. In
 * InstanceSelectorScreen they stack vertically and are centered by the outer Column.
 */
@Composable
fun ServiceBetaHeader(logoImageVector: ImageVector, color: Color) {
    Image(
        imageVector = logoImageVector,
        contentDescription = null,
        modifier = Modifier.width(200.dp)
    )
    Text(
        text = "SUPER EARLY BETA",
        modifier = Modifier.padding(16.dp),
        color = color,
        style = TagTextStyles.Caption.emphasized()
    )
}

/**
 * Draws a centered card that fills the width minus 32dp margins. The title is uppercased, the
 * message is skipped when null, and the buttons are right-aligned with the optional dismiss button
 * before the confirm button.
 */
@Composable
private fun AlertPopup(
    title: String,
    message: String?,
    confirmButton: AlertButtonConfig,
    dismissButton: AlertButtonConfig? = null
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = colorResource(id = ThemeColors.surface),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(32.dp)
            ) {
                Text(
                    text = title.uppercase(),
                    color = colorResource(id = ThemeColors.primaryText),
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = TagTextStyles.Heading.regular()
                )

                // The 16dp gap under the message is added only when a message exists, so a
                // title-only popup has the buttons directly beneath the title.
                message?.let {
                    Text(
                        text = it,
                        color = colorResource(id = ThemeColors.primaryText),
                        style = TagTextStyles.Body.regular()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    dismissButton?.let {
                        FLButton(
                            text = it.label,
                            onClick = it.onClick,
                            shape = RoundedCornerShape(8.dp)
                        )
                    }
                    // This spacer is emitted even when dismissButton is null, so the confirm
                    // button always keeps a 16dp gap on its left.
                    Spacer(modifier = Modifier.width(16.dp))
                    FLButton(
                        text = confirmButton.label,
                        onClick = confirmButton.onClick,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            }
        }
    }
}

/**
 * Fills all space offered by its parent and pins the icon to the top-end corner. It is meant to
 * sit in a container where it overlays other content rather than take a slot in a list.
 */
@Composable
fun HelpButton(onHelpClicked: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        FLIconButtonResource(
            resourceId = DrawableIds.help,
            onClick = onHelpClicked,
            modifier = Modifier.padding(8.dp),
            tint = colorResource(ThemeColors.secondary)
        )
    }
}
