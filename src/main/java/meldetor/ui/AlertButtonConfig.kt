package meldetor.ui

/**
 * Internal to the module; the instance selector's alert popup takes it for its buttons.
 */
internal data class AlertButtonConfig(
    val label: String,
    val onClick: () -> Unit
)
