/*
 * A checkbox preference whose bound row can carry a help button. Binding wires that button to open
 * a help chat for the stored FAQ id, but only when the button's context is an Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import app.startup.HelpshiftManager
import res.ViewIds

class CheckBoxPreferenceWithContextualHelp protected constructor(context: Context) :
    CheckBoxPreference(context) {
    private var helpFaqId: String? = null

    private fun openContextualHelp(helpView: View, preference: CheckBoxPreferenceWithContextualHelp, view: View) {
        val context = helpView.context
        if (context is Activity) {
            // When helpFaqId is null the click does nothing.
            preference.helpFaqId?.let { HelpshiftManager.openPublishChat(context, it) }
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val helpView = holder.findViewById(ViewIds.helpButton)
        // The layout may have no help button, so findViewById can return null and no listener is
        // set.
        helpView?.setOnClickListener { view -> openContextualHelp(helpView, this, view) }
    }
}
