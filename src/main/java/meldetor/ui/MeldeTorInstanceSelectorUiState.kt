/*
 * Immutable screen state: loading flag, error kind, and optional server message.
 */
package meldetor.ui

data class MeldeTorInstanceSelectorUiState(
    val isLoading: Boolean = false,
    val error: ErrorType = ErrorType.NONE,
    val errorMessageFromServer: String? = null,
)
