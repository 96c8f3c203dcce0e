/*
 * A plain preference that uses the help layout and keeps a FAQ id that cannot be null. Each bind
 * wires the help button so a tap opens the help chat for that id, provided the button's context is
 * an Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.startup.HelpshiftManager
import res.LayoutIds
import res.ViewIds

class PreferenceWithContextualHelp(context: Context, helpshiftFaqPublishId: String) : Preference(context) {
    private val helpFaqId: String = helpshiftFaqPublishId
    init {
        // The layout must be set before binding so the row contains the help button that
        // onBindViewHolder looks up.
        layoutResource = LayoutIds.helpPreferenceLayout
    }

    private fun openContextualHelp(helpView: View, preference: PreferenceWithContextualHelp, view: View) {
        val context = helpView.context
        if (context is Activity) {
            HelpshiftManager.openPublishChat(context, preference.helpFaqId)
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val helpView = holder.findViewById(ViewIds.helpButton)
        // Rebinding sets a fresh listener on whichever view now holds this preference.
        helpView?.setOnClickListener { view -> openContextualHelp(helpView, this, view) }
    }
}
