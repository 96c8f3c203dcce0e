/*
 * Stores three composable lambdas as vals on an object, so each access returns the same lambda
 * instance instead of building a new one. One lambda draws a centered message row for a lazy list,
 * one draws a tinted drop-down arrow icon, and one draws a title. The icon and the title read the
 * same string resource.
 */
package app.selecturl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.ColorResources
import resources.TagResources
import app.ui.textview.TagTextStyles
import androidx.compose.material.icons.Icons.Filled
import androidx.compose.material.icons.filled.ArrowDropDown

internal object SelectMagazinesSingletons {
    /**
     * The LazyItemScope receiver means this lambda can only be invoked inside a lazy list item.
     * The Box fills the row width inside 8dp of padding.
     */
    val itemContent: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth()
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // The text is centered twice, once by the Box's contentAlignment and once by its own
            // align modifier.
            Text(
                text = stringResource(TagResources.magazinesListMessage),
                modifier = Modifier.align(Alignment.Center),
                style = TagTextStyles.Typography.body(),
                color = colorResource(ColorResources.listMessageColor)
            )
        }
    }

    /**
     * The content description reuses the title string, so accessibility services announce the same
     * label as the visible title.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(
            imageVector = Filled.ArrowDropDown,
            contentDescription = stringResource(TagResources.selectMagazinesTitle),
            tint = colorResource(ColorResources.iconTint)
        )
    }

    /**
     * Uses a fixed 14sp size with 20sp line height rather than the shared TagTextStyles
     * typography.
     */
    val titleContent: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.selectMagazinesTitle),
            style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }
}
