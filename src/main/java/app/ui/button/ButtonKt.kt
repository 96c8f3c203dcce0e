/*
 * Compose button wrappers that each take a label, icon or painter plus an onClick and build a
 * Material Button, OutlinedButton, TextButton, IconButton or a clickable Box around it. Text
 * variants leave disabled colouring to the ButtonColors they are given. Icon variants make their
 * own disabled look by replacing the tint's alpha with ContentAlpha.disabled. FLButtonWithLoading
 * paints its own background and content from ButtonColors by reading backgroundColor(enabled) and
 * contentColor(enabled). The functions share no state, and no call order is needed between them.
 */
package app.ui.button

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.core.R
import app.ui.textview.TagTextStyles

@Composable
fun ButtonM3(
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.button_content),
    textStyle: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    ),
    colors: ButtonColors = ButtonDefaults.buttonColors(
        backgroundColor = colorResource(R.color.button_container),
        contentColor = colorResource(R.color.button_content)
    )
) {
    // The caller's modifier is always followed by fillMaxWidth, so this button spans the available
    // width. RoundedCornerShape(50) is a percentage, so each corner radius is half the shorter
    // side, which gives a pill at any height.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(50),
        colors = colors
    ) {
        // The label gets an explicit color, so the color parameter wins over the content colour in
        // colors.
        Text(
            text = text,
            color = color,
            style = textStyle
        )
    }
}

/**
 * The label uses the content colour that Button provides. Its disabled appearance is whatever
 * colors returns for enabled = false.
 */
@Composable
fun FLButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.filledButtonColors,
    shape: Shape = MaterialTheme.shapes.small,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors,
    ) {
        Text(
            text = text
        )
    }
}

@Composable
fun FLButtonWithLoading(
    text: String,
    textStyle: TextStyle = TagTextStyles.DefaultTextStyles.buttonLabel(),
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showLoader: Boolean = false,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    spinnerSize: Dp = 12.dp,
    colors: ButtonColors = FLButtonDefaults.filledButtonColors,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
) {

    // The same content colour is used for the spinner and the label so that they match. It also
    // follows the enabled state.
    val cellContentColor = colors.contentColor(enabled).value

    // A Box is used instead of Button, so the 4.dp corner shape and colours are fixed here. Clip
    // comes before background so the fill is rounded, and before clickable so the ripple is
    // clipped too. Padding comes last, so it sits inside both the background and the click area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(colors.backgroundColor(enabled).value)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        // isLoading only chooses the layout. showLoader alone decides whether a spinner is drawn,
        // in both branches.
        if(isLoading){
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When showLoader is false, a Spacer of the same size holds the spinner's slot, so
                // switching showLoader does not move the label.
                if(showLoader){
                    CircularProgressIndicator(
                        modifier = Modifier.size(spinnerSize),
                        color = cellContentColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Spacer(
                        modifier = Modifier.size(spinnerSize)
                    )
                }

                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 6.dp),
                    color = cellContentColor,
                    style = textStyle
                )

                // This trailing spacer mirrors the leading slot, so the label stays centred. With
                // spinnerSize 12.dp the row is 12 + 6 + text + 6 + 12 dp wide.
                Spacer(
                    modifier = Modifier.size(spinnerSize)
                )
            }
        } else {
            // Both children are centred over each other, and the Box takes the size of the larger
            // one, normally the label.
            Box(
                contentAlignment = Alignment.Center
            ){

                // The text keeps its space but is hidden while the spinner is shown
                Text(
                    text = text,
                    color = if(showLoader) Color.Transparent else cellContentColor,
                    style = textStyle
                )

                // The spinner is declared after the label, so it draws on top of the now
                // transparent text. The button keeps its text-based width while loading.
                if(showLoader){
                    CircularProgressIndicator(
                        modifier = Modifier.size(spinnerSize),
                        color = cellContentColor,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }
}

/**
 * copy(alpha = ...) replaces the alpha rather than multiplying it. A tint that already had alpha
 * 0.5 also ends up at exactly ContentAlpha.disabled when disabled.
 */
@Composable
fun FLIconButton(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.icon_tint)
) {

    val buttonTint = if(enabled) tint else tint.copy(alpha = ContentAlpha.disabled)

    IconButton(modifier = modifier,
        onClick = onClick,
        enabled = enabled
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = iconModifier,
            tint = buttonTint
        )
    }
}

/**
 * The padding parameter sets the square's side, not inner spacing. With the defaults, a 24.dp icon
 * centred in 48.dp leaves 12.dp on each side, because (48 − 24) / 2 = 12. borderSize is the corner
 * radius of the background.
 */
@Composable
fun FLIconButtonTinted(
    imageVector: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = colorResource(R.color.icon_background),
    padding: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    borderSize: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.icon_tint)
) {
    // The tint is dimmed here because Icon is given an explicit tint, and that tint would
    // otherwise ignore enabled.
    val buttonTint = if(enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
    val buttonShape = RoundedCornerShape(borderSize)

    Box(modifier = modifier
        .size(padding)
        .background(
            color = backgroundColor, shape = buttonShape
        )
        .clickable(
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        ),
        contentAlignment = Alignment.Center) {

        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = buttonTint
        )
    }
}

/**
 * painterResource resolves the drawable id during composition. No size modifier is passed, so the
 * icon uses Icon's default size inside the IconButton.
 */
@Composable
fun FLIconButtonResource(
    resourceId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.icon_tint)
) {
    IconButton(modifier = modifier,
        onClick = onClick,
        enabled = enabled
    ) {
        Icon(
            painter = painterResource(resourceId),
            contentDescription = contentDescription,
            tint = if(enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
        )
    }
}

/**
 * The size is applied first, so any background fills the whole padding square. When
 * backgroundColor is null, nothing is drawn behind the icon, but the full square is still
 * clickable with the button role.
 */
@Composable
fun FLIconButtonPainter(
    painter: Painter,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    padding: Dp = 48.dp,
    iconSize: Dp = 24.dp,
    borderSize: Dp = 6.dp,
    enabled: Boolean = true,
    contentDescription: String = "",
    tint: Color = colorResource(R.color.icon_tint)
) {

    val buttonTint = if(enabled) tint else tint.copy(alpha = ContentAlpha.disabled)
    val sizedModifier = modifier.size(padding)

    Box(modifier = (if (backgroundColor != null) {
            sizedModifier.background(color = backgroundColor, shape = RoundedCornerShape(borderSize))
        } else {
            sizedModifier
        })
        .clickable(
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        ),
        contentAlignment = Alignment.Center) {

        Icon(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = buttonTint
        )
    }
}

/**
 * This mirrors FLButton on OutlinedButton, with outline defaults for colors and the outlined
 * button's own default shape.
 */
@Composable
fun FLOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.outlineButtonColors,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(
            text = text
        )
    }
}

/**
 * This mirrors FLButton on TextButton. Its colors default to FLButtonDefaults.textButtonColors.
 */
@Composable
fun FLTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = FLButtonDefaults.textButtonColors,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = colors,
    ) {
        Text(
            text = text
        )
    }
}
