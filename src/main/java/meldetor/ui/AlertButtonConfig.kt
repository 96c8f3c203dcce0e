package meldetor.ui

/**
 * Private to this file, so only code in this file can build one.
 */
private data class AlertButtonConfig(
    val label: String,
    val onClick: () -> Unit
)
