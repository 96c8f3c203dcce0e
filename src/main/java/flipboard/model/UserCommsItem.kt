package flipboard.model

import flipboard.gui.PopoverWindow
import java.io.Serializable

/**
 * One message to the user (an edu screen, tooltip, dialog or snackbar), by [id]. [type] says what
 * it is for, [displayStyleType] how it is shown; the accept button runs [acceptButtonAction].
 */
data class UserCommsItem(
    val id: String,
    val type: UserCommsType,
    val title: String?,
    val description: String?,
    val displayStyleType: UserCommsDisplayType?,
    val acceptButtonTitle: String?,
    val closeButtonTitle: String?,
    val acceptButtonAction: UserCommsAction?,
    val pages: List<UserCommsPage>?,
    /** How long a snackbar stays, in ms; 0 is Snackbar.LENGTH_LONG. */
    val duration: Int = 0,
    val popoverOrientation: PopoverWindow.Orientation? = null,
)

enum class UserCommsType { DIALOG, DIRECT_RESPONSE, EDU, TOOLTIP }

enum class UserCommsDisplayType { FULL_SCREEN, HINT, SLIDE_UP_SHEET, SNACKBAR, TOAST }

/** What the accept button does: open the URL [value], show the message with id [value], or a custom step. */
data class UserCommsAction(val type: UserCommsActionType, val value: String?)

enum class UserCommsActionType { SEQUENCE, URL, CUSTOM }

/** One page of a full-screen edu; passed in an intent, so it is Serializable. */
data class UserCommsPage(
    val id: String,
    val title: String?,
    val subtitle: String?,
    val text: String?,
    val image: Image?,
    val darkImage: Image?,
) : Serializable
