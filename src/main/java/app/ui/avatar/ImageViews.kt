/*
 * Compose functions that show Coil-loaded images. One loads any model through a loader built from
 * ImageLoaderComponents.addDecoders. The others draw circular user avatars, showing the painter
 * from FallbackAvatarPainter while the image loads and if it fails. UserAvatarWithBadge calls
 * UserAvatarWithBadgeLayers with no badge painter or color, so its badge can come only from the
 * name image. Both avatar paths clip to a circle and fill its background. They add a click handler
 * only when one is given, and they shrink the image by twice the border so a ring of background
 * shows around it.
 */
package app.ui.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import coil.ComponentRegistry
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import common.ImageLoaderComponents
import theme.AppColors

/**
 * AsyncImage backed by its own image loader, whose components are set up by [GifDecodeConfig].
 */
@Composable
fun AsyncImageGif(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    transform: (AsyncImagePainter.State) -> AsyncImagePainter.State = AsyncImagePainter.DefaultTransform,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
    filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
) {
    // The registry holds only what ImageLoaderComponents.addDecoders adds to a fresh builder. The
    // loader built below uses these components in place of the one AsyncImage would pick by
    // default.
    val components = ComponentRegistry.Builder().also { ImageLoaderComponents.addDecoders(it) }.build()

    val imageLoader = ImageLoader.Builder(
        LocalContext.current
    ).components(components).build()

    // Every other argument is passed through unchanged, so this behaves like AsyncImage apart from
    // the loader.
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        transform = transform,
        onState = onState,
        alignment = alignment,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = colorFilter,
        filterQuality = filterQuality,
    )
}

/**
 * Circular user avatar. The painter built from the user's name is shown while
 * the image loads and when it fails.
 */
@Composable
fun UserAvatar(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(AppColors.avatarBackground),
    border: Dp = 1.5.dp,
    showBorder: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // With showBorder set, the circle behind the image is transparent. The ring left around the
    // smaller image then shows whatever lies beneath the avatar, not backgroundColor.
    val effectiveBackground = if (showBorder) Color.Transparent else backgroundColor
    // Clipping comes before size and background, so the fill, and the click ripple added after it,
    // stay inside the circle.
    val backgroundModifier = modifier
        .clip(CircleShape)
        .size(size)
        .background(effectiveBackground)
    // Without onClick, no clickable modifier is added, so the avatar takes no clicks and shows no
    // ripple.
    val clickableModifier = onClick?.let { handler ->
        backgroundModifier.clickable { handler() }
    } ?: backgroundModifier

    Box(
        modifier = clickableModifier,
        contentAlignment = Alignment.Center,
    ) {
        val fallbackPainter = FallbackAvatarPainter.create(userDisplayName, size)

        // The image is size minus twice the border: 40dp with the default 1.5dp gives 37dp,
        // leaving a 1.5dp ring. The same fallback painter is used both while loading and on
        // failure.
        AsyncImage(
            model = imageUrl,
            contentDescription = userDisplayName,
            modifier = Modifier
                .clip(CircleShape)
                .size(size - 2 * border),
            placeholder = fallbackPainter,
            error = fallbackPainter,
        )
    }
}

/**
 * User avatar with an optional badge image, loaded from [name], at its bottom end.
 */
@Composable
fun UserAvatarWithBadge(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    name: String? = null,
    backgroundColor: Color = colorResource(AppColors.avatarBackground),
    border: Dp = 1.5.dp,
    showBorder: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // badgePainter and badgeColor are passed as null, so a badge is drawn only when name is not
    // null.
    UserAvatarWithBadgeLayers(
        size,
        userDisplayName,
        imageUrl,
        modifier,
        name,
        null, null,
        backgroundColor,
        border,
        showBorder,
        onClick,
    )
}

/**
 * Avatar plus badge. The badge shows [name] as an image, or else [badgePainter]
 * on a circle of [badgeColor]; without either no badge is drawn.
 */
@Composable
private fun UserAvatarWithBadgeLayers(
    size: Dp,
    userDisplayName: String,
    imageUrl: String?,
    modifier: Modifier = Modifier,
    name: String?,
    badgePainter: Painter?,
    badgeColor: Color?,
    backgroundColor: Color,
    border: Dp,
    showBorder: Boolean,
    onClick: (() -> Unit)?,
) {
    Box {
        val effectiveBackground = if (showBorder) Color.Transparent else backgroundColor
        // The caller's modifier goes on the avatar circle, not on the outer Box. The badge is
        // therefore placed relative to the outer Box that wraps the avatar.
        val avatarModifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(effectiveBackground)
        val clickableModifier = onClick?.let { handler ->
            avatarModifier.clickable { handler() }
        } ?: avatarModifier

        Box(
            modifier = clickableModifier,
        ) {
            val fallbackPainter = FallbackAvatarPainter.create(userDisplayName, size)

            AsyncImage(
                model = imageUrl,
                contentDescription = userDisplayName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .size(size - 2 * border),
                placeholder = fallbackPainter,
                error = fallbackPainter,
            )
        }
        // && binds tighter than ||, so a badge appears when name is set, or when both painter and
        // color are set. Either one of the pair alone draws nothing.
        if (name != null || badgePainter != null && badgeColor != null) {
            // The badge is 40 percent of the avatar, for example 16dp for a 40dp avatar. It is
            // aligned to the outer Box's bottom end, so it sits over the avatar's bottom-end
            // corner.
            val badgeSize = 0.4f * size
            // The badge circle always uses backgroundColor, even when showBorder makes the
            // avatar's own background transparent.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(backgroundColor),
            ) {
                // name takes precedence: when it is set, badgePainter and badgeColor are ignored.
                if (name != null) {
                    // padding(border) insets the loaded image so a ring of backgroundColor stays
                    // visible, for example 13dp inside a 16dp badge with the default border.
                    AsyncImage(
                        model = name,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(border)
                            .clip(CircleShape),
                    )
                } else if (badgePainter != null && badgeColor != null) {
                    // The icon shrinks by twice the border, as the avatar image does. drawBehind
                    // fills its full bounds with a badgeColor circle beneath the white-tinted
                    // painter.
                    Icon(
                        painter = badgePainter,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(badgeSize - 2 * border)
                            .drawBehind { drawCircle(badgeColor) },
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
