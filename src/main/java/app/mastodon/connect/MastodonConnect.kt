/*
 * A three-step Compose flow for connecting a Mastodon account: it asks whether the user already
 * has one, then shows either sign-up information or an instance selector. MastodonConnectUi keeps
 * the current step in remembered state and cross-fades between the step composables, whose buttons
 * write that state through callbacks. The instance selector hands the typed host to the view model
 * for verification, and the login callback is passed along for the view model to call. A back
 * handler rewinds any later step to the confirmation screen and clears the view model's loading
 * flag before the caller is asked to leave the flow.
 */
package app.mastodon.connect

import meldetor.ui.buttonColors
import meldetor.ui.HelpButton
import meldetor.ui.InstanceSelectorScreen
import meldetor.ui.ServiceBetaHeader
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feed.item.SourceService
import res.DrawableIds
import theme.AppColors
import app.ui.button.FLButton
import app.ui.textview.TagTextStyles
import com.flipboard.external.MeldeTorInstanceSelectorViewModel

@Composable
fun MastodonConnectUi(
    viewModel: MeldeTorInstanceSelectorViewModel,
    username: String?,
    onShowMastodonLogin: (String) -> Unit,
    onShowMastodonRequestAccount: () -> Unit,
    onShowFediverseInfo: () -> Unit,
    onHelpClicked: () -> Unit,
    handleBackPress: () -> Unit
) {
    // Held with remember rather than rememberSaveable, so the flow restarts at the confirmation
    // step whenever this composable re-enters composition, including after a configuration change.
    val currentScreen = remember { mutableStateOf(ConnectScreen.ACCOUNT_CONFIRMATION) }

    // Crossfade is keyed on the enum value, so each assignment to currentScreen animates from the
    // old step to the new one.
    Crossfade(targetState = currentScreen.value) { screen ->
        when (screen) {
            ConnectScreen.ACCOUNT_CONFIRMATION -> accountConfirmationContent(
                onYep = {
                    currentScreen.value = ConnectScreen.ENTER_INSTANCE
                },
                onNope = {
                    currentScreen.value = ConnectScreen.SIGN_UP_INFORMATION
                },
                onLearnMore = onShowFediverseInfo
            )
            // The nullable username is passed straight through; the sign-up screen decides whether
            // to show it.
            ConnectScreen.SIGN_UP_INFORMATION -> signUpInformationContent(username, onShowMastodonRequestAccount)
            ConnectScreen.ENTER_INSTANCE -> InstanceSelectorScreen(
                viewModel.state,
                betaHeaderLogoImageVector = ImageVector.vectorResource(DrawableIds.mastodonLogo),
                betaColor = colorResource(AppColors.serviceIcon),
                instanceInputPlaceholderText = "e.g. instance.example",
                footerHtml = null,
                onSelectInstanceClicked = { hostName ->
                    viewModel.verifyHost(SourceService.mastodon.name, hostName, onShowMastodonLogin)
                },
                onAlertPopupDismissed = viewModel::resetError
            )
        }
    }
    // Placed outside the Crossfade, so the help button is not part of the step transition and is
    // present on all three steps.
    HelpButton(onHelpClicked)

    // Back first returns to the account confirmation screen before leaving the flow
    BackHandler(onBack = {
        if (currentScreen.value != ConnectScreen.ACCOUNT_CONFIRMATION) {
            // Clears any loading state left by a host check that was in progress, so it is not
            // still set when the selector is shown again.
            viewModel.setLoading(false)
            currentScreen.value = ConnectScreen.ACCOUNT_CONFIRMATION
        } else {
            // Only from the first step does back reach the caller; from either later step it just
            // returns to the question.
            handleBackPress()
        }
    })
}

/**
 * First step: a yes/no question whose answers pick the next step, plus a banner linking to
 * fediverse information.
 */
@Composable
private fun accountConfirmationContent(
    onYep: () -> Unit,
    onNope: () -> Unit,
    onLearnMore: () -> Unit
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(AppColors.screenBackground))
            .padding(32.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ServiceBetaHeader(
            logoImageVector = ImageVector.vectorResource(DrawableIds.mastodonLogo),
            color = colorResource(AppColors.serviceIcon)
        )

        Spacer(modifier = Modifier.weight(.1f))
        Text(
            "Do you already have a Mastodon account?",
            modifier = Modifier.fillMaxWidth(.75f),
            color = colorResource(AppColors.primaryText),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = TagTextStyles.Body.textStyle()
        )
        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            // Nope is laid out to the left of Yep, 32dp apart; each button only invokes its
            // callback, and the step change happens in MastodonConnectUi.
            FLButton("Nope.", onNope, colors = buttonColors, shape = RoundedCornerShape(8.dp))
            Spacer(modifier = Modifier.width(32.dp))
            FLButton("Yep!", onYep, colors = buttonColors, shape = RoundedCornerShape(8.dp))

        }
        Spacer(modifier = Modifier.weight(1f))
        FediverseLearnMore(onLearnMore)
    }
}

@Composable
private fun FediverseLearnMore(
    onClick: () -> Unit,
) {
    // The whole 80%-wide box is clickable, so a tap anywhere on the banner runs onLearnMore, not
    // only on the image itself.
    Box(modifier = Modifier.fillMaxWidth(.8f).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(DrawableIds.fediverseBanner),
            contentDescription = "",
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
        )
    }
    // These are emitted directly into the caller's Column rather than a container of their own, so
    // they stack below the banner using that Column's centring.
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        "Learn more about ExampleApp, Mastodon, and the Fediverse",
        modifier = Modifier
            .fillMaxWidth(.75f),
        color = colorResource(AppColors.primaryText),
        textAlign = TextAlign.Center,
        style = TagTextStyles.Body.textStyle()
    )
}

@Composable
private fun signUpInformationContent(
    username: String?,
    onRequestAccount: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(AppColors.screenBackground))
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ServiceBetaHeader(
            logoImageVector = ImageVector.vectorResource(DrawableIds.mastodonLogo),
            color = colorResource(AppColors.serviceIcon)
        )

        // This column does not scroll, so the weights share the leftover height 1:10 with the
        // bottom spacer; with 550dp spare, about 50dp goes above the title and 500dp below the
        // button.
        Spacer(modifier = Modifier.weight(.1f))
        Text(
            "To use this beta feature, you need a Mastodon Account",
            modifier = Modifier.fillMaxWidth(.9f),
            color = colorResource(AppColors.primaryText),
            fontSize = 22.sp,
            textAlign = TextAlign.Center,
            style = TagTextStyles.Body.textStyle()
        )
        Spacer(modifier = Modifier.height(16.dp))
        // When username is null the greeting is skipped entirely, but the 16dp spacers on either
        // side both remain, so the title and button end up 32dp apart.
        username?.let {
            Text(
                buildAnnotatedString {
                    // Two styled spans give one line in two colours: for username "alice" the text
                    // reads "Your ExampleApp username is @alice", with "@alice" in the highlight
                    // colour.
                    withStyle(SpanStyle(color = colorResource(AppColors.primaryText))) {
                        append("Your ExampleApp username is ")
                    }
                    withStyle(SpanStyle(color = colorResource(AppColors.highlightText))) {
                        append("@$it")
                    }
                },
                modifier = Modifier.fillMaxWidth(.9f),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                style = TagTextStyles.Body.textStyle()
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Only calls the caller's request-account callback; no step change or view-model call
        // happens here.
        FLButton("Request Account", onRequestAccount, colors = buttonColors, shape = RoundedCornerShape(8.dp))
        Spacer(modifier = Modifier.weight(1f))
    }
}
