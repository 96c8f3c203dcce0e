/*
 * Holds composable lambdas as single shared instances: a 16 dp spacer for lazy list items and two
 * identical slots showing the magazine info label text.
 */
package flipboard.gui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import resources.TagResources

object MagazineInfoDialogSingletons {
    /**
     * The LazyItemScope receiver means this can only run as item content inside a lazy list.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }
    val lambda2: @Composable () -> Unit = {
        Text(text = stringResource(TagResources.magazineInfoLabel))
    }
    val lambda3: @Composable () -> Unit = {
        Text(text = stringResource(TagResources.magazineInfoLabel))
    }

}
