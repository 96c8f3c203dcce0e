package flipboard.gui.board

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.gui.CustomToast
import res.StringIds

/**
 * Small magazine screens shared by the magazine actions: the error toast and the create-magazine
 * screen (CreateCustomMagazineActivity) whose result (request code 1338, extra "magazine_id") goes
 * to a listener.
 */
object MagazineUiHelper {
    @JvmStatic
    fun showErrorToast(activity: FlipboardActivity) {
        CustomToast.showErrorToastOnActivity(activity, activity.getString(StringIds.error_generic))
    }

    @JvmStatic
    fun showGalleNexOptions(activity: FlipboardActivity, addToHome: Boolean, navFrom: String, sectionId: String?, listener: FlipboardActivity.ActivityResultListener) {
        val intent = Intent().setClassName(activity, "flipboard.galleNex.CreateCustomMagazineActivity")
            // magazine type 1: a magazine (0 is a board, 2 a group magazine)
            .putExtra("magazine_type", 1)
            .putExtra("add_to_home", addToHome)
            .putExtra("extra_nav_from", navFrom)
            .putExtra("extra_section_id", sectionId)
        activity.startActivityWithCallback(intent, 1338, listener)
    }
}
