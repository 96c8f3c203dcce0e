/*
 * Holds shared composable lambdas, each created once as a property of a single object rather than
 * rebuilt at each use. The first three run in a LazyItemScope and form list rows: a title, a fixed
 * spacer and an empty-state message. The rest take no receiver and fill slots with a green check
 * icon or a single text label. None reads or keeps state.
 */
package app.commentary2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import resources.R
import app.ui.textview.TagTextStyles

internal object ComposableSingletons {
    /**
     * Title row, with 32dp of top padding and the Title text style.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.commentary_title),
            Modifier.padding(top = 32.dp),
            colorResource(R.color.primary_text),
            style = TagTextStyles.Title.style
        )
    }
    /**
     * Adds a fixed 48dp vertical gap to the list.
     */
    val lambda2: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(48.dp))
    }
    /**
     * fillMaxWidth lets align center the message across the whole row rather than within a box the
     * size of the text.
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.no_commentaries),
                Modifier.padding(top = 32.dp).align(Alignment.Center),
                colorResource(R.color.primary_text),
                style = TagTextStyles.Body.style
            )
        }
    }
    /**
     * The green tint replaces the default icon tint.
     */
    val lambda4: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.svg_check_24dp), "", tint = Color.Green)
    }
    val lambda5: @Composable () -> Unit = {
        Text(stringResource(R.string.ok))
    }
    val lambda6: @Composable () -> Unit = {
        Text(stringResource(R.string.skip))
    }
    val lambda7: @Composable () -> Unit = {
        Text(stringResource(R.string.tag_reject))
    }
    val lambda8: @Composable () -> Unit = {
        Text(stringResource(R.string.ok))
    }
    val lambda9: @Composable () -> Unit = {
        Text(stringResource(R.string.successful_tagged))
    }
    val lambda10: @Composable () -> Unit = {
        Text(stringResource(R.string.ok))
    }
    val lambda11: @Composable () -> Unit = {
        Text(stringResource(R.string.failed_tagged))
    }
}
