/*
 * Lets the user type an address or search terms, load the result in an embedded web view, and
 * confirm the page on screen as the chosen website. SelectUrlContentScreen holds all the state,
 * and TopBar and WebViewContainer only get values and report back through callbacks. Submitting
 * the query turns it into a page URL through toSearchOrUrl. Each page the web view reports
 * replaces both the selected URL and the query text. The check button passes the selected URL to
 * the caller, and the back arrow dismisses with no result.
 */
package app.selecturl

import android.annotation.SuppressLint
import android.util.Patterns
import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.R
import app.ui.button.FLIconButton
import okhttp3.HttpUrl

@Composable
fun SelectUrlContentScreen(
    onWebsiteSelected: (String) -> Unit,
    onDismissClick: () -> Unit,
) {
    // Stays null until the web view reports itself, so the clear action's clearHistory call is
    // skipped before then.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    val queryState = remember { mutableStateOf("") }
    // pageUrlState is what the web view is told to load, and an empty value hides the web view.
    // selectedUrlState is the last page the web view reported, and it is the value the check
    // button returns.
    val pageUrlState = remember { mutableStateOf("") }
    val selectedUrlState = remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.background)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clearing resets the query, page and selection together, which hides the web view and
        // disables the check button. The web view's history is wiped as well.
        TopBar(
            query = queryState.value,
            selectedUrl = selectedUrlState.value,
            onSearch = {
                pageUrlState.value = queryState.value.toSearchOrUrl()
            },
            onQueryChange = {
                queryState.value = it
            },
            onClearQuery = {
                queryState.value = ""
                pageUrlState.value = ""
                selectedUrlState.value = ""
                webViewState.value?.clearHistory()
            },
            onBack = { onWebsiteSelected(selectedUrlState.value) },
            onDismissClick = onDismissClick
        )
        Divider(
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.divider),
            thickness = 1.dp
        )
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)) {
            // Both callbacks clean the reported URL and copy it into the selection and the query,
            // so the text field follows links clicked inside the page. Any text the user typed but
            // did not submit is overwritten. A blank page gives an empty selection, which disables
            // the check button.
            WebViewContainer(
                url = pageUrlState.value,
                onWebViewCreated = {
                    webViewState.value = it
                },
                onPageFinished = {
                    val url = it.sanitizeUrl()
                    selectedUrlState.value = url
                    queryState.value = url
                },
                onUrlChanged = {
                    val url = it.sanitizeUrl()
                    selectedUrlState.value = url
                    queryState.value = url
                }
            )
        }
    }
}

/**
 * Holds no screen state of its own: it shows query and selectedUrl, and every user action goes out
 * through a callback.
 */
@Composable
private fun TopBar(
    query: String,
    selectedUrl: String,
    onSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClearQuery: () -> Unit,
    onBack: () -> Unit,
    onDismissClick: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        FLIconButton(
            imageVector = Icons.Outlined.ArrowBack,
            onClick = onDismissClick,
            tint = colorResource(R.color.icon_tint)
        )
        TextField(
            value = query,
            onValueChange = { onQueryChange(it) },
            textStyle = TextStyle(
                fontSize = 16.sp,
                lineHeight = 20.sp
            ),
            placeholder = { Text(text = stringResource(R.string.select_url_placeholder)) },
            trailingIcon = {
                AnimatedVisibility(visible = selectedUrl.isNotEmpty()) {
                    FLIconButton(
                        imageVector = Icons.Outlined.Close,
                        onClick = onClearQuery,
                        tint = colorResource(R.color.icon_tint)
                    )
                }
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .weight(1f)
                .onKeyEvent {
                    // A hardware Enter runs the search only on key-down, but both down and up
                    // return true so one press searches once and never reaches the text field.
                    // Every other key returns false and is handled normally. The on-screen
                    // keyboard's search key goes through keyboardActions instead.
                    when(it.nativeKeyEvent.keyCode){
                        KeyEvent.KEYCODE_ENTER -> {
                            if (it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) {
                                onSearch()
                                focusManager.clearFocus()
                            }
                            return@onKeyEvent true
                        }
                        else -> {
                            return@onKeyEvent false
                        }
                    }
                },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onSearch()
                focusManager.clearFocus()
            }),
            singleLine = true,
            colors = TextFieldDefaults.textFieldColors(
                textColor = colorResource(R.color.text_primary),
                backgroundColor = colorResource(R.color.background),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            ),
        )
        // Stays disabled until a non-blank page has been reported, so onBack never passes an empty
        // selection from this button.
        FLIconButton(
            imageVector = Icons.Filled.Check,
            onClick = onBack,
            enabled = selectedUrl.isNotEmpty(),
            tint = colorResource(R.color.icon_tint)
        )
    }

    // The Unit key runs this once when TopBar enters composition, which focuses the text field as
    // the screen opens.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebViewContainer(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onPageFinished: (String) -> Unit,
    onUrlChanged: (String) -> Unit,
) {
    // The web view is composed only while there is a URL to load, so clearing the page URL takes
    // it out of the composition.
    AnimatedVisibility(visible = url.isNotEmpty()) {
        BrowserWebView(
            url = url,
            onWebViewCreated = onWebViewCreated,
            onPageFinished = onPageFinished,
            onUrlChanged = onUrlChanged
        )
    }
}

// Blank pages count as no selection.
private fun String?.sanitizeUrl(): String{
    // Null, empty and about:blank all map to "", the value the screen treats as no selection.
    if (isNullOrEmpty() || this == "about:blank") {
        return ""
    }
    return this
}

// Input that is a whole web address is opened directly; anything else becomes a search.
private fun String.toSearchOrUrl(): String {
    var url = this.trim()
    if (!url.contains("://")) {
        url = "https://$url"
    }
    val linkPattern = Patterns.WEB_URL
    val matcher = linkPattern.matcher(url)
    // The match must be the whole string. Text that only contains an address, such as "see
    // example.com", becomes a search.
    if (matcher.find() && matcher.group() == url) {
        return url
    }
    // The search uses the trimmed original text without the added https prefix. HttpUrl encodes
    // spaces and other reserved characters in the q parameter.
    return HttpUrl.Builder()
        .scheme("https")
        .host("www.google.com")
        .addPathSegment("search")
        .addQueryParameter("q", this.trim())
        .build()
        .toString()
}
