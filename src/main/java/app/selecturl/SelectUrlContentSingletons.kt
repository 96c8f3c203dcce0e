/*
 * Holds one stored composable lambda that shows the select-URL content title as 16sp text with
 * 20sp line height, and returns the same instance on every access.
 */
package app.selecturl

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import resources.TagResources

internal object SelectUrlContentSingletons {
    val urlContent: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.selectUrlContentTitle),
            style = TextStyle(fontSize = 16.sp, lineHeight = 20.sp),
        )
    }
}
