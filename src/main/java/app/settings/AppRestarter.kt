/*
 * Closes the app and starts it again through the launch activity. The dialog helper asks the user
 * first and calls restartApp when they confirm. restartApp sets a one-shot alarm about 100 ms
 * ahead and then kills its own process, so the alarm starts a fresh one.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.startup.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.LaunchActivity
import res.StringIds
import util.PendingIntentCompat

object AppRestarter {
    /**
     * A null message falls back to the generic restart text. The negative button only dismisses
     * the dialog.
     */
    fun showRestartDialog(context: Context, title: String, message: String? = null) {
        MaterialAlertDialogBuilder(context).setUpperTitle(title)
                .setMessage(message ?: context.getString(StringIds.restart_dialog_text))
                .setPositiveButton("Close App") { _, _ -> restartApp(context) }
                .setNegativeButton(StringIds.restart_dialog_negative, null)
                .show()
    }

    fun restartApp(context: Context) {
        val startActivityIntent = Intent(context, LaunchActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts the launch activity in a new, empty task. This matters
        // because the alarm fires the intent from outside any activity.
        startActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        val contentIntent = PendingIntent.getActivity(context, 0,
                startActivityIntent, PendingIntentCompat.getFlags(PendingIntent.FLAG_CANCEL_CURRENT, false))
        // schedule restart
        ContextCompat.getSystemService(context, AlarmManager::class.java)?.set(AlarmManager.RTC,
                System.currentTimeMillis() + 100, contentIntent)
        if (context is Activity) {
            context.moveTaskToBack(true)
        }
        // If the alarm service is null, no restart is scheduled, but the process is still killed.
        Process.killProcess(Process.myPid())
    }
}
