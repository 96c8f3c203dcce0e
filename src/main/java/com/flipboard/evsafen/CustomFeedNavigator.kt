package com.flipboard.evsafen

import com.flipboard.composeMigration.ComposeBridgeActivity
import com.flipboard.composeMigration.createPresenterIntent
import app.commentary2.CommentaryMode
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.galleNex.CreateCustomMagazineActivity
import app.settings.FeatureSettingsFragment

object CustomFeedNavigator {

    /**
     * Opens the custom feed creation screen picked by the evsafen flow setting.
     */
    fun launch(
        activity: FlipboardActivity,
        navFrom: String,
        resultListener: FlipboardActivity.ActivityResultListener? = null,
        isSwapArticleRequest: Boolean = false,
        shortFormShelfId: String? = null,
    ) {

        when (FeatureSettingsFragment.getCustomFeedVariant()) {
            // The board sheet has no daily dive or shelf option, so isSwapArticleRequest and
            // shortFormShelfId are not passed on.
            EvsafenFlow.LEGACY_EVSAFEN_FLOW -> CreateCustomMagazineActivity.startWithListener(
                activity = activity,
                type = CreateCustomMagazineActivity.MagazineType.Board,
                addToHome = false,
                navFrom = navFrom,
                requestCode = 1338,
                callback = resultListener,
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
