package dialog

import androidx.compose.runtime.Composable

/**
 * [dialogs.ConfirmationDialog] for callers that name the confirm callback onConfirmClick.
 */
@Composable
fun ConfirmationDialog(
    onConfirmClick: () -> Unit,
    confirmText: String,
    onDismissRequest: () -> Unit,
    dismissText: String,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = dialogs.ConfirmationDialog(
    onDismissRequest = onDismissRequest,
    confirmText = confirmText,
    onConfirm = onConfirmClick,
    dismissText = dismissText,
    title = title,
    text = text,
)
