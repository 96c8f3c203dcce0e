/*
 * Holds fixed composable lambdas, each created once with the object, that render one string
 * resource as Text. Five are row-scoped dropdown entries with the menu item style. Four are plain
 * content text with no explicit style.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.textview.TagTextStyles
import resources.TagResources

object StatusItemSingletons {
    /**
     * The RowScope receiver means these can only be passed where a row-scoped content slot is
     * expected. stringResource resolves the text during composition, so it follows the current
     * configuration.
     */
    val dropdownItemLambda1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(TagResources.dropdownItemText1),
            style = TagTextStyles.Menu.itemStyle()
        )
    }

    val dropdownItemLambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(TagResources.dropdownItemText2),
            style = TagTextStyles.Menu.itemStyle()
        )
    }

    val dropdownItemLambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(TagResources.dropdownItemText3),
            style = TagTextStyles.Menu.itemStyle()
        )
    }

    val dropdownItemLambda4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(TagResources.dropdownItemText4),
            style = TagTextStyles.Menu.itemStyle()
        )
    }

    val dropdownItemLambda5: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(TagResources.dropdownItemText5),
            style = TagTextStyles.Menu.itemStyle()
        )
    }

    /**
     * With no style argument, Text uses the text style provided by the surrounding composition.
     */
    val contentLambda1: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.contentText1)
        )
    }

    val contentLambda2: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.contentText2)
        )
    }

    val contentLambda3: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.contentText3)
        )
    }

    val contentLambda4: @Composable () -> Unit = {
        Text(
            text = stringResource(TagResources.contentText4)
        )
    }

}
