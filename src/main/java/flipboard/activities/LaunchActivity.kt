/*
 * Routes the launch of the app. It first finishes at once when it is not the root of its task,
 * unless it was opened from a custom shortcut. Otherwise it records the launch, sets the
 * orientation and starts either the first-launch flow or the home screen. On start it asks its
 * view model to resolve branch properties and finishes itself only when that callback runs.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.core.content.edit
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger
import app.startup.IntentNavigator
import app.startup.LengthenedUrlHelper
import app.startup.UserEngagement
import json.JsonUtil
import usage.UsageTracker

class LaunchActivity : LaunchActivityBase() {
    private val viewModel: LaunchViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isFromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // Leaves an existing task as it is instead of stacking a second launch on it; a custom
        // shortcut launch goes through anyway.
        if (!isTaskRoot && !isFromCustomShortcut) {
            finish()
            return
        }
        if (isFromCustomShortcut) {
            FlipboardManager.instance.setSourceName("app_icon")
        }
        UserEngagement.recordAppLaunch()
        val flipboardManager = FlipboardManager.instance
        // Tablets follow the user's rotation, while phones stay in portrait.
        requestedOrientation = if (flipboardManager.isTablet()) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Only widget launches are tracked here.
        if (intent.getStringExtra("launch_from") == "widget") {
            UsageTracker.trackLaunch(intent = intent, sectionID = null, itemID = null, breadcrumb = null)
        }
        if (flipboardManager.isFirstLaunch()) {
            val json = flipboardManager.preferences.getString("key_playstore_flipit_redirect", null)
            // A missing or blank stored referral counts as no response.
            val lengthenURLResponse = if (json == null || json.isBlank()) {
                null
            } else {
                if (FlipLogger.defaultLogger.isEnabled) {
                    Log.i(FlipLogger.tag, "LaunchActivity has a playstore referral")
                }
                JsonUtil.fromJson<LengthenURLResponse>(
                    json,
                    LengthenURLResponse::class.java
                )
            }
            // A stored referral with a lengthened URL is opened directly and its preference
            // removed; otherwise the normal first-launch screen starts.
            if (LengthenedUrlHelper.hasLengthenedUrl(lengthenURLResponse)) {
                if (FlipLogger.defaultLogger.isEnabled) {
                    Log.i(FlipLogger.tag, "LaunchActivity handling flipit referral")
                }
                LengthenedUrlHelper.openLengthenedUrl(this, lengthenURLResponse!!.result, "firstlaunch", null)
                flipboardManager.preferences.edit {
                    remove("key_playstore_flipit_redirect")
                }
            } else {
                if (FlipLogger.defaultLogger.isEnabled) {
                    Log.i(FlipLogger.tag, "LaunchActivity - either no or not a valid lengthenURLResponse")
                }
                val intent = IntentNavigator.firstLaunchIntent(this, "firstlaunch")
                // Asks the first-launch screen to subscribe to the Play Store referral, since none
                // was ready here.
                intent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(intent)
            }
        } else {
            // Returning users go straight to home with no transition animation.
            startActivity(createIntent(this, "startup"))
            overridePendingTransition(0, 0)
        }
    }
    override fun onStart() {
        super.onStart()
        // This activity stays open until the view model calls back, and the callback finishes it.
        viewModel.resolveBranchProperties(this) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            // The carousel home gets navFrom; the tablet table of contents intent does not use it.
            return if (FlipboardManager.instance.tocOrHome == FlipboardManager.HomeStyle.HOME_CAROUSEL) {
                HomeCarouselActivity.navIntent(context, navFrom)
            } else {
                TabletTocActivity.createIntent(context)
            }
        }
    }
}
