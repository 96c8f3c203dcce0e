package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import res.LayoutIds
import res.ViewIds
import util.bindToActivity

/**
 * The last page of the home carousel: invites the user to create a board. Its button calls
 * [onCreateBoardClickListener] with no topic, so the user picks one; a tap on one of the topics
 * recommended for boards (the user's recommended boards) calls it with that topic.
 */
class BoardCreatorView(
    activity: FlipboardActivity,
    private val onCreateBoardClickListener: (TopicInfo?) -> Unit
) {
    val view: View = LayoutInflater.from(activity).inflate(LayoutIds.board_creator_view, null)

    /** The view the active state is passed to. */
    val contentView: View
        get() = view

    /** How large the carousel title is drawn while this page slides in. */
    val textScale: Float = 1f

    /** How far the carousel title moves while this page slides in. */
    val textPaddingShift: Float = 0f

    init {
        view.findViewById<TextView>(ViewIds.board_creator_create_button).setOnClickListener {
            onCreateBoardClickListener(null)
        }
        val boardsView = view.findViewById<BoardsRecyclerView>(ViewIds.board_creator_boards)
        boardsView.onBoardClick = { onCreateBoardClickListener(it) }
        FlipboardManager.instance.user.recommendedBoards
            .bindToActivity(activity)
            .subscribe({ boardsView.setBoards(it.editorialResults ?: emptyList()) }, { it.printStackTrace() })
    }

    /** Fades the page in as it slides on screen ([fraction] 0 to 1). */
    fun onSlide(fraction: Float) {
        view.alpha = fraction
    }

    /** Logs that the user reached the page. */
    fun submitEnterUsage() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, "home_carousel_board_creation")
        event.submit()
    }
}
