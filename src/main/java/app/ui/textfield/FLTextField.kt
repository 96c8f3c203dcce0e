/*
 * Renders a Material text field inside a column, with an optional label and placeholder and, below
 * the field, a supporting line in the error color that appears only in the error state. The caller
 * owns the text: value is shown and each edit goes to onValueChange, so the field changes only
 * when the caller passes the new value back. Colors default to FLTextFieldDefaults.colorsTertiary.
 */
package app.ui.textfield

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.ui.R

@Composable
fun FLTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    maxLines: Int = 1,
    isError: Boolean = false,
    supportingText: String? = null,
    enabled: Boolean = true,
    colors: TextFieldColors = FLTextFieldDefaults.colorsTertiary,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // modifier applies to the column that wraps the field and supporting text, not to the
    // TextField itself.
    Column(
        modifier = modifier
    ) {
        // label becomes a null slot when absent, so no label space is reserved; placeholder always
        // gets a slot that draws nothing when its text is null.
        TextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            label = if (label != null) { { Text(text = label, style = MaterialTheme.typography.body1) } } else null,
            placeholder = {
                placeholder?.let {
                    Text(
                        text = it, style = MaterialTheme.typography.body1
                    )
                }
            },
            isError = isError,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )
        // Supporting text is only shown while the field is in the error state
        if (isError && supportingText != null) {
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = supportingText,
                style = MaterialTheme.typography.body1,
                color = colorResource(R.color.error)
            )
        }
    }
}
