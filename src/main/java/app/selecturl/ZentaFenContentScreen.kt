/*
 * Builds the Compose screen for composing a flip or post: a top bar, a scrolling content list and
 * a bottom bar of attach buttons. The public screen composable takes flags and callbacks, remaps
 * them, and passes them down to TopBar, Content and BottomBar. Content picks one preview card from
 * the current FlipRequests status. The cards (uploaded image, article, status, website, and
 * loading or error placeholders) share the same layout helpers: WebsiteThumbnail, createFadeBrush
 * for a darkening overlay, and DismissButton in the top-end corner. All state comes in through
 * parameters, so every change to the preview or the buttons arrives as a recomposition with new
 * arguments.
 */
package app.selecturl

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.flip.FlipRequests
import app.feed.item.MentionTarget
import app.feed.item.MentionTracker
import app.feed.item.SourceService
import app.theme.R
import app.flip.R as FlipR
import coil.compose.AsyncImage
import app.mentions.MentionItem
import app.ui.avatar.UserAvatar
import app.ui.button.FLIconButtonResource
import app.ui.button.FLIconButtonTinted
import app.ui.button.FLButtonWithLoading
import app.ui.button.FLIconButtonPainter
import app.ui.textview.TagTextStyles
import app.util.formatRelativeTime

/**
 * Shared 24dp size used for author avatars, for the gap under the input item and as the height of
 * the empty thumbnail placeholder.
 */
private val smallIconSize = 24.dp

/**
 * Stacks TopBar, a content area and BottomBar in one full-screen column. The caller owns all
 * state: text edits go out through onTextInputChanged, and taps go out through the click
 * callbacks. Several parameters reach the children under different names, so check the mapping at
 * each call before renaming a flag.
 */
@Composable
fun ZentaFenContentScreen(
    flipStatus: FlipRequests,
    title: String?,
    hasAvatar: Boolean,
    isLoading: Boolean,
    showBack: Boolean,
    showDone: Boolean,
    userName: String,
    mentionText: String?,
    mentionSuggestions: List<MentionTarget>,
    showSearch: Boolean,
    showHeader: Boolean,
    getTitle: () -> String?,
    entryTextFieldValue: TextFieldValue,
    mentionsString: MentionTracker,
    onTextInputChanged: (TextFieldValue) -> TextFieldValue,
    onMentionSelected: (MentionTarget) -> Unit,
    addMentionButtonClick: () -> Unit,
    addFromImagesButtonClick: () -> Unit,
    addFromCameraButtonClick: () -> Unit,
    addFromLinkButtonClick: () -> Unit,
    onBackPressed: () -> Unit,
    onClearFlipContent: () -> Unit,
    onDoneClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.screen_background)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Arguments map by position. getTitle() becomes the bar's title and is called again on
        // every recomposition. The screen's title becomes TopBar's service, which picks the button
        // label. showHeader becomes enabled and showSearch becomes showBack.
        TopBar(getTitle(), title, isLoading, showHeader, showSearch, onDoneClick, onBackPressed)
        // weight(1f) gives the content every pixel the two bars leave over, so the bars keep their
        // natural height and the list scrolls inside the space that remains.
        Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // The dismiss callback given to Content is onClearFlipContent only when flipStatus is
            // a FlipRequests.NewFlipParams and hasAvatar is false. In any other case it is null,
            // and every preview card is drawn without its close button.
            Content(
                flipStatus = flipStatus,
                title = title,
                userName = userName,
                mentionText = mentionText,
                mentionSuggestions = mentionSuggestions,
                onMentionSelected = onMentionSelected,
                addMentionClick = if (flipStatus !is FlipRequests.NewFlipParams || hasAvatar) null else onClearFlipContent,
                entryTextFieldValue = entryTextFieldValue,
                mentionsString = mentionsString,
                onTextInputChanged = onTextInputChanged,
            )
        }
        // The image, camera and link buttons are enabled only when flipStatus is a
        // FlipRequests.ExistingFlipParams. hasAvatar = true removes the three of them entirely.
        // The camera button follows showBack and the mention button follows showDone.
        BottomBar(
            addButtonsEnabled = flipStatus is FlipRequests.ExistingFlipParams,
            hideAddButtons = hasAvatar,
            showCameraButton = showBack,
            showMentionButton = showDone,
            onMentionClick = addMentionButtonClick,
            onImagesClick = addFromImagesButtonClick,
            onCameraClick = addFromCameraButtonClick,
            onLinkClick = addFromLinkButtonClick,
        )
    }
}

/**
 * Single row with the leading icon button at the start and the loading-capable action button at
 * the end, spread apart by SpaceBetween.
 */
@Composable
private fun TopBar(
    title: String?,
    service: String?,
    isLoading: Boolean,
    enabled: Boolean,
    showBack: Boolean,
    onDoneClick: () -> Unit,
    onBackPressed: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both glyphs invoke the same onBackPressed; showBack changes only the icon, arrow or
        // close.
        FLIconButtonTinted(
            if (showBack) Icons.Filled.ArrowBack else Icons.Filled.Close,
            onBackPressed,
            tint = colorResource(R.color.icon_tint),
        )
        // A null title adds no text at all. In that case SpaceBetween alone separates the icon
        // from the button. When a title is present, weight(1f) lets it take the middle space.
        if (title != null) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                color = colorResource(R.color.icon_tint),
                style = TagTextStyles.Header.regular,
            )
        }
        // The label is flip_button only when service equals SourceService.flipboard.name exactly.
        // Any other value, null included, gives post_button. isLoading drives both the loader and
        // the loading state, and enabled controls taps.
        FLButtonWithLoading(
            text = stringResource(if (service == SourceService.flipboard.name) R.string.flip_button else R.string.post_button),
            onClick = onDoneClick,
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 16.dp),
            showLoader = isLoading,
            isLoading = isLoading,
            enabled = enabled,
        )
    }
}

/**
 * Lazy list that always starts with the text entry item and a spacer. Mention suggestion rows come
 * next, and then at most one preview card chosen by the type of flipStatus. addMentionClick is
 * handed to that card as its dismiss action.
 */
@Composable
private fun Content(
    flipStatus: FlipRequests,
    title: String?,
    userName: String,
    mentionText: String?,
    mentionSuggestions: List<MentionTarget>,
    onMentionSelected: (MentionTarget) -> Unit,
    addMentionClick: (() -> Unit)?,
    entryTextFieldValue: TextFieldValue,
    mentionsString: MentionTracker,
    onTextInputChanged: (TextFieldValue) -> TextFieldValue,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
        state = rememberLazyListState(),
    ) {
        // Fixed string keys keep each item's identity stable across recompositions, so the input
        // item keeps its state when suggestions appear or disappear above the preview.
        item(key = "Input") {
            EntryItemLambda(
                userName,
                mentionText,
                flipStatus,
                title,
                mentionsString,
                entryTextFieldValue,
                onTextInputChanged,
            )
        }
        item(key = "contentSpacer") {
            Spacer(modifier = Modifier.height(smallIconSize))
        }
        if (mentionSuggestions.isNotEmpty()) {
            // Each suggestion is keyed by its id, so ids must be unique within mentionSuggestions;
            // LazyColumn rejects duplicate keys. ItemRow indents each row from the start.
            items(mentionSuggestions, key = { it.id }) { mention ->
                ItemRow {
                    MentionItem(
                        modifier = Modifier,
                        mention = mention,
                        onMentionSelected = onMentionSelected,
                    )
                }
            }
        }
        // Only the eight listed status types add a card. Any other FlipRequests value falls into
        // else, and the list then ends after the input, spacer and suggestions.
        when (flipStatus) {
            is FlipRequests.Uploading -> item(key = "uploading") {
                ProcessingItemLoading(
                    title = stringResource(R.string.uploading_title),
                    subtitle = stringResource(R.string.uploading_message),
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.Fetching ->
                item(key = "fetching") {
                    ProcessingItemLoading(
                        title = stringResource(R.string.fetching_title),
                        subtitle = stringResource(R.string.fetching_message),
                        onClick = addMentionClick,
                    )
                }

            is FlipRequests.UploadingError -> item(key = "uploadingError") {
                ProcessingItemError(
                    title = stringResource(R.string.uploading_error_title),
                    subtitle = stringResource(R.string.uploading_error_message),
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.FetchingError -> item(key = "fetchingError") {
                // The fetching error subtitle formats flipStatus.url into its string resource, so
                // the failed address is shown to the user.
                ProcessingItemError(
                    title = stringResource(R.string.fetching_error_title),
                    subtitle = stringResource(R.string.fetching_error_message, flipStatus.url),
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.UploadedImage -> item(key = "uploadedImage") {
                UploadedImage(
                    image = flipStatus,
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.ExistingArticle -> item(key = "existingArticle") {
                ExistingArticle(
                    article = flipStatus,
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.SelectedWebsite -> item(key = "selectedWebsite") {
                SelectedWebsite(
                    site = flipStatus,
                    onClick = addMentionClick,
                )
            }

            is FlipRequests.ExistingStatus -> item(key = "existingStatus") {
                ExistingStatus(
                    status = flipStatus,
                    onClick = addMentionClick,
                )
            }

            else -> {}
        }
    }
}

/**
 * Full-width image preview clipped to 12dp corners. FillWidth scales the image to the width and
 * lets its height follow the aspect ratio. The close button sits over the top-end corner when a
 * callback is given.
 */
@Composable
internal fun UploadedImage(
    image: FlipRequests.UploadedImage,
    onClick: (() -> Unit)?,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        AsyncImage(
            image.imageUrl,
            "",
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
            alignment = Alignment.Center,
            contentScale = ContentScale.FillWidth,
        )
        // enabled = false here only picks DismissButton's inverted color pair. The button still
        // calls onClick when tapped.
        if (onClick != null) {
            DismissButton(
                enabled = false,
                onClick = onClick,
            )
        }
    }
}

/**
 * Article preview made of layers in one Box. The thumbnail (or its placeholder) is the background,
 * an author row is pinned to the top, the date, title and source are pinned to the bottom, and an
 * optional close button sits on top at top-end.
 */
@Composable
internal fun ExistingArticle(
    article: FlipRequests.ExistingArticle,
    onClick: (() -> Unit)?,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        WebsiteThumbnail(article.imageUrl)
        // The 32dp end padding keeps author text clear of the close button in the top-end corner.
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar appears if either the avatar URL or the author name has non-blank text. A
            // null name is passed as an empty string.
            if (!article.authorAvatarUrl.isNullOrBlank() || !article.authorName.isNullOrBlank()) {
                UserAvatar(smallIconSize, article.authorName ?: "", article.authorAvatarUrl)
                Spacer(Modifier.width(8.dp))
            }
            // The name text is shown whenever authorName is non-null, even if it is blank, so this
            // check is looser than the avatar check above.
            article.authorName?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Body.regular,
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            // A dateCreated of 0 or less is treated as unknown, and no relative time line is
            // drawn.
            if (article.dateCreated > 0L) {
                Text(
                    text = formatRelativeTime(article.dateCreated, LocalContext.current, false),
                    color = colorResource(R.color.primary_text).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = TagTextStyles.Body.regular,
                )
            }
            article.title?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = TagTextStyles.Title.regular,
                )
            }
            article.sourceName?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Label.small,
                )
            }
        }
        // Drawn last in the Box, so the close button renders above the thumbnail and the text
        // layers.
        if (onClick != null) {
            DismissButton(
                enabled = true,
                onClick = onClick,
            )
        }
    }
}

/**
 * Status preview with the same layout as ExistingArticle. Here the Box itself clips to 12dp, caps
 * its height at largeHeight and fills with status_background. The image is optional and the status
 * text takes the title slot.
 */
@Composable
private fun ExistingStatus(
    status: FlipRequests.ExistingStatus,
    onClick: (() -> Unit)?,
) {
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .fillMaxWidth()
            .heightIn(max = largeHeight)
            .background(colorResource(R.color.status_background)),
        contentAlignment = Alignment.TopEnd,
    ) {
        // Without an image, the text sits on the plain status_background. With an image, the
        // status text doubles as its content description.
        if (status.hasImage) {
            AsyncImage(
                status.imageUrl,
                status.text,
                Modifier
                    .drawWithContent {
                        // drawContent runs first, so the gradient rectangle is painted over the
                        // loaded image rather than under it.
                        drawContent()
                        // Dark vertical gradient over the image
                        drawRect(createFadeBrush(size.height))
                    }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                alignment = Alignment.Center,
                contentScale = ContentScale.FillWidth,
            )
        }
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!status.authorAvatarUrl.isNullOrBlank() || !status.authorName.isNullOrBlank()) {
                UserAvatar(smallIconSize, status.authorName ?: "", status.authorAvatarUrl)
                Spacer(Modifier.width(8.dp))
            }
            status.authorName?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Body.regular,
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            if (status.dateCreated > 0L) {
                Text(
                    text = formatRelativeTime(status.dateCreated, LocalContext.current, false),
                    color = colorResource(R.color.primary_text).copy(alpha = 0.6f),
                    overflow = TextOverflow.Ellipsis,
                    style = TagTextStyles.Body.regular,
                )
            }
            status.text?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                    style = TagTextStyles.Title.regular,
                )
            }
            status.sourceName?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Label.small,
                )
            }
        }
        if (onClick != null) {
            DismissButton(
                enabled = true,
                onClick = onClick,
            )
        }
    }
}

/**
 * Website preview with the same layout as ExistingArticle. It differs in the fields used: byline
 * at the top, the title falling back to the URL, and siteName at the bottom.
 */
@Composable
private fun SelectedWebsite(
    site: FlipRequests.SelectedWebsite,
    onClick: (() -> Unit)?,
) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        WebsiteThumbnail(site.imageUrl)
        Row(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .padding(start = 8.dp, top = 12.dp, end = 32.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only an empty or null avatar URL hides the avatar here (isNullOrEmpty, not
            // isNullOrBlank). siteName, or an empty string, is passed as the avatar's name.
            if (!site.avatarUrl.isNullOrEmpty()) {
                UserAvatar(smallIconSize, site.siteName ?: "", site.avatarUrl)
                Spacer(Modifier.width(8.dp))
            }
            site.byline?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Body.regular,
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp, bottom = 8.dp)
        ) {
            if (site.dateCreated > 0L) {
                Text(
                    text = formatRelativeTime(site.dateCreated, LocalContext.current, false),
                    color = colorResource(R.color.primary_text).copy(alpha = 0.6f),
                    style = TagTextStyles.Body.regular,
                )
            }
            // This line is always shown. When site.title is null, the raw site.url is displayed
            // instead, up to 4 lines.
            Text(
                text = site.title ?: site.url,
                color = colorResource(R.color.primary_text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = TagTextStyles.Title.regular,
            )
            site.siteName?.let {
                Text(
                    text = it,
                    color = colorResource(R.color.primary_text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = TagTextStyles.Label.small,
                )
            }
        }
        if (onClick != null) {
            DismissButton(
                enabled = true,
                onClick = onClick,
            )
        }
    }
}

/**
 * Loading variant of the processing card: spinner, no icon, and no close button while loading.
 */
@Composable
private fun ProcessingItemLoading(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
) = ProcessingItemCore(
    isLoading = true,
    title = title,
    subtitle = subtitle,
    onClick = onClick,
)

/**
 * Error variant of the processing card: Warning icon, and a close button when onClick is non-null.
 */
@Composable
private fun ProcessingItemError(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
) = ProcessingItemCore(
    isLoading = false,
    title = title,
    subtitle = subtitle,
    onClick = onClick,
    icon = Icons.Filled.Warning,
)

/**
 * Bordered, flat card that centers an indicator, a title and a subtitle. The loading and error
 * wrappers differ only in isLoading and icon.
 */
@Composable
private fun ProcessingItemCore(
    isLoading: Boolean,
    title: String,
    subtitle: String,
    onClick: (() -> Unit)?,
    icon: ImageVector? = null,
) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        backgroundColor = colorResource(R.color.card_background),
        border = BorderStroke(1.dp, colorResource(R.color.card_border)),
        elevation = 0.dp,
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // The close button is left out while loading, so an in-progress upload or fetch card
            // cannot be dismissed from here.
            if (!isLoading && onClick != null) {
                DismissButton(
                    enabled = true,
                    onClick = onClick,
                )
            }
            // Height stays between mediumHeight (90dp) and largeHeight (250dp), so a short message
            // still gives a card of steady size.
            Column(
                Modifier
                    .heightIn(min = mediumHeight, max = largeHeight)
                    .fillMaxWidth()
                    .align(Alignment.Center)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With isLoading false and no icon, neither indicator is drawn, but the 16dp
                // spacer below is still added.
                if (isLoading) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                } else if (icon != null) {
                    Icon(icon, "", Modifier.size(24.dp))
                }
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = title,
                    color = colorResource(R.color.title_text),
                    textAlign = TextAlign.Center,
                    style = TagTextStyles.Label.large,
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = subtitle,
                    color = colorResource(R.color.subtitle_text),
                    textAlign = TextAlign.Center,
                    style = TagTextStyles.Body.small,
                )
            }
        }
    }
}

/**
 * Round close button for the top-end corner of preview cards. enabled only swaps the two colors;
 * it is not passed on as the button's enabled state.
 */
@Composable
private fun DismissButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // enabled = true gives a primary_text background with a primary_background tint. enabled =
    // false gives the reverse pair.
    val (bgColor, tintColor) =
        if (enabled) {
            colorResource(R.color.primary_text) to colorResource(R.color.primary_background)
        } else {
            colorResource(R.color.primary_background) to colorResource(R.color.primary_text)
        }
    // The top 12dp and end 16dp padding inset the button from the corner of the Box that aligns it
    // at TopEnd.
    FLIconButtonTinted(
        Icons.Filled.Close,
        onClick,
        Modifier.padding(top = 12.dp, end = 16.dp),
        bgColor,
        20.dp,
        18.dp,
        8.dp,
        tint = tintColor,
    )
}

/**
 * Background layer for the article and website cards. It draws the image when a URL is given and
 * an empty bordered card otherwise.
 */
@Composable
private fun WebsiteThumbnail(url: String?) {
    // Only null selects the placeholder. An empty string still goes to AsyncImage, with the URL
    // also used as the content description.
    if (url != null) {
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        ) {
            // Crop fills the full width and cuts the image at largeHeight (250dp) instead of
            // letting a tall image stretch the card.
            AsyncImage(
                url,
                url,
                Modifier
                    .drawWithContent {
                        drawContent()
                        // Dark vertical gradient over the image
                        drawRect(createFadeBrush(size.height))
                    }
                    .heightIn(max = largeHeight)
                    .fillMaxWidth(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // Placeholder card with the same 12dp shape and border as the processing cards, so text
        // layered above still has a frame.
        Card(
            Modifier.heightIn(max = largeHeight).fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            backgroundColor = colorResource(R.color.card_background),
            border = BorderStroke(1.dp, colorResource(R.color.card_border)),
            elevation = 0.dp,
        ) {
            // The 24dp spacer is the card's only content, so without an image the card is about
            // 24dp tall. The overlaid text rows can extend past that.
            Spacer(Modifier.size(smallIconSize))
        }
    }
}

/**
 * Minimum height of the processing card.
 */
private val mediumHeight = 90.dp

/**
 * Height cap shared by thumbnails, status cards and processing cards.
 */
private val largeHeight = 250.dp

/**
 * Three black stops at 50%, 25% and 50% alpha, spread evenly from y = 0 to endY. For endY = 500px
 * the overlay is 50% at 0, 25% at 250 and 50% at 500, darkening the top and bottom where the text
 * rows sit.
 */
internal fun createFadeBrush(endY: Float): Brush {
    val fadeColors = arrayOf(
        Color.Black.copy(alpha = .5f),
        Color.Black.copy(alpha = .25f),
        Color.Black.copy(alpha = .5f),
    )
    return Brush.verticalGradient(fadeColors.toList(), 0f, endY)
}

/**
 * Row aligned to the end with a fixed 44dp spacer at the start, so every suggestion is indented by
 * at least 44dp and its content is packed toward the end.
 */
@Composable
internal fun ItemRow(
    content: @Composable RowScope.() -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        Spacer(modifier = Modifier.width(44.dp))
        content()
    }
}

/**
 * Start-aligned row of round icon buttons. The mention button is optional, followed by the images,
 * camera and link group. The group is hidden as a whole by hideAddButtons, and addButtonsEnabled
 * enables or disables it as a whole.
 */
@Composable
private fun BottomBar(
    addButtonsEnabled: Boolean,
    hideAddButtons: Boolean,
    showCameraButton: Boolean,
    showMentionButton: Boolean,
    onMentionClick: () -> Unit,
    onImagesClick: () -> Unit,
    onCameraClick: () -> Unit,
    onLinkClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mention button ignores addButtonsEnabled and is always tappable when shown. Its
        // trailing 12dp spacer is added only together with it.
        if (showMentionButton) {
            FLIconButtonPainter(
                painterResource(FlipR.drawable.ic_mention),
                onMentionClick,
                backgroundColor = colorResource(R.color.card_background),
                padding = 48.dp,
                iconSize = 20.dp,
                borderSize = 8.dp,
                tint = colorResource(R.color.icon_tint),
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        // Example with showMentionButton true, hideAddButtons false and showCameraButton false:
        // mention, 12dp, images, 12dp, link.
        if (!hideAddButtons) {
            FLIconButtonPainter(
                painterResource(FlipR.drawable.ic_images),
                onImagesClick,
                backgroundColor = colorResource(R.color.card_background),
                padding = 48.dp,
                iconSize = 20.dp,
                borderSize = 8.dp,
                enabled = addButtonsEnabled,
                tint = colorResource(R.color.icon_tint),
            )
            // The camera button brings its own leading spacer, so leaving it out does not leave a
            // double gap between images and link.
            if (showCameraButton) {
                Spacer(modifier = Modifier.width(12.dp))
                FLIconButtonPainter(
                    painterResource(FlipR.drawable.ic_camera),
                    onCameraClick,
                    backgroundColor = colorResource(R.color.card_background),
                    padding = 48.dp,
                    iconSize = 20.dp,
                    borderSize = 8.dp,
                    enabled = addButtonsEnabled,
                    tint = colorResource(R.color.icon_tint),
                )
            }
            // The link button always follows with a 12dp gap and is the last button whenever the
            // group is shown.
            Spacer(modifier = Modifier.width(12.dp))
            FLIconButtonPainter(
                painterResource(FlipR.drawable.ic_link),
                onLinkClick,
                backgroundColor = colorResource(R.color.card_background),
                padding = 48.dp,
                iconSize = 20.dp,
                borderSize = 8.dp,
                enabled = addButtonsEnabled,
                tint = colorResource(R.color.icon_tint),
            )
        }
    }
}
