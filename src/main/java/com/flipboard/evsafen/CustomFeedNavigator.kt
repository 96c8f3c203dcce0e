package com.flipboard.evsafen

import com.flipboard.composeMigration.ComposeBridgeActivity
import com.flipboard.composeMigration.createPresenterIntent
import app.commentary2.CommentaryMode
import flipboard.activities.BaseActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import app.settings.FeatureSettingsFragment

object CustomFeedNavigator {

    /**
     * Opens the custom feed creation screen picked by the evsafen flow setting.
     */
    fun launch(
        activity: BaseActivity,
        navFrom: String,
        resultListener: BaseActivity.ActivityResultListener? = null,
        isSwapArticleRequest: Boolean = false,
        shortFormShelfId: String? = null,
    ) {

        when (FeatureSettingsFragment.evsafenFlow) {
            // The swap-article request is passed on as the daily dive flag.
            EvsafenFlow.LEGACY_EVSAFEN_FLOW -> CreateCustomMagazineActivity.launchWithCallback(
                activity = activity,
                type = CreateCustomMagazineActivity.MagazineType.Board,
                isDailyDive = isSwapArticleRequest,
                navFrom = navFrom,
                requestCode = 1338,
                shortFormShelfId = shortFormShelfId,
                listener = resultListener,
            )
            // This path ignores resultListener, isSwapArticleRequest and shortFormShelfId.
            EvsafenFlow.SOURCES_SHOPPING_CART -> activity.startActivity(
                ComposeBridgeActivity.createPresenterIntent(
                    activity,
                    CommentaryMode.CustomFeeds,
                    navFrom,
                ),
            )
        }
    }
}
