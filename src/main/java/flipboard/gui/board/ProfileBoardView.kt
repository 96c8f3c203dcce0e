package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.CardView
import flipboard.service.Section
import res.LayoutIds
import res.ViewIds

/**
 * The profile page: the header of the signed-in user's profile, or of [load]'s section when one
 * is given.
 */
class ProfileBoardView(context: Context) : FrameLayout(context), CardView {
    override val view: View
        get() = this

    private val header: ProfileHeaderView

    private var section: Section? = null

    init {
        LayoutInflater.from(context).inflate(LayoutIds.profile_board_view, this, true)
        header = findViewById(ViewIds.profile_board_header)
        load(null, "bottom_nav")
    }

    /** Shows [section]'s author, or the signed-in user when [section] is null. */
    fun load(section: Section?, navFrom: String) {
        this.section = section
        if (section != null) header.bindSection(section) else header.bindAccount(context)
    }

    /** Reloads the header from the current user or section. */
    fun refreshCurrentSection() {
        load(section, "bottom_nav")
    }

    override fun setTitles(bigTitle: String?, littleTitle: String?) {
        refreshCurrentSection()
    }

}
