/*
 * Opens a lengthened referral URL for the cover activity and then finishes that activity, unless
 * more than two seconds have passed since the given start time.
 */
package flipboard.activities

import android.os.SystemClock
import android.util.Log
import flipboard.model.LengthenURLResponse
import flipboard.util.FlipLogger
import app.startup.LengthenedUrlHelper
import io.reactivex.rxjava3.functions.Consumer

internal class LengthenUrlHandler(
        private val startTime: Long,
        private val activity: FirstLaunchCoverActivity
) : Consumer<LengthenURLResponse> {
    override fun accept(response: LengthenURLResponse) {
        // A response arriving too late no longer redirects the user
        if (SystemClock.elapsedRealtime() - startTime > 2000) {
            if (FlipLogger.main.isEnabled) {
                Log.i(FlipLogger.tag, "FirstLaunchCoverActivity handle timeout")
            }
            return
        }

        LengthenedUrlHelper.openLengthenedUrl(activity, response.result, "firstlaunch", null)

        // Finishing happens only for timely responses, and a late response leaves the cover screen
        // and its continue button in place.
        activity.finish()
    }
}
