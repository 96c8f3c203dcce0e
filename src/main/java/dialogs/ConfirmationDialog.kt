package dialogs

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * A Compose alert asking the user to confirm an action, with a confirm and a dismiss button.
 *
 * Either button closes the dialog through [onDismissRequest], after its own callback: confirm
 * runs [onConfirm]; the dismiss button, a tap outside and back run [onDismiss].
 */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit = {},
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) {
    val dismiss = {
        onDismiss()
        onDismissRequest()
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismissRequest()
            }) {
                Text(confirmText)
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text(dismissText)
            }
        },
        title = title,
        text = text,
    )
}
