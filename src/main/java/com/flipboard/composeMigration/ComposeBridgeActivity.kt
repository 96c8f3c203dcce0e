/*
 * Hosts a Compose-rendered CommentaryHost chosen by the presenter type in the launch intent's
 * extras. onCreate reads the type and builds a commentary or custom-feed presenter. If no
 * presenter is built, the activity finishes at once; otherwise it registers the presenter's
 * lifecycle observer, plays the enter animation and sets the presenter's content. onDestroy
 * removes that observer. The type also sets the screen name and picks the enter and exit
 * transitions.
 */
package com.flipboard.composeMigration

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import app.commentary2.CommentaryHost
import app.commentary2.CommentaryMode
import flipboard.activities.FlipboardActivity
import res.AnimIds

open class ComposeBridgeActivity: FlipboardActivity() {
    private var presenter: CommentaryHost? = null
    private var presenterType: CommentaryMode? = null

    private fun overrideEnterAnimation() {
        val presenterType = presenterType ?: return
        val enterAnim = when(presenterType) {
            CommentaryMode.Commentary -> AnimIds.enter
            CommentaryMode.CustomFeeds -> AnimIds.enter
        }
        overridePendingTransition(enterAnim, AnimIds.stay)
    }

    private fun overrideExitAnimation() {
        val presenterType = presenterType ?: return
        val exitAnim = when(presenterType) {
            CommentaryMode.Commentary -> AnimIds.exit
            CommentaryMode.CustomFeeds -> AnimIds.exit
        }
        overridePendingTransition(AnimIds.stay, exitAnim)
    }

    override fun getScreenName(): String =
        "compose_presenter_sheet_" + (presenterType?.name ?: "null")

    override fun finish() {
        super.finish()
        overrideExitAnimation()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras are mandatory: a launch without them throws, and getPresenterType throws on a
        // missing or out-of-range type.
        val extras = requireNotNull(intent.extras)
        presenterType = extras.getPresenterType()
        presenter = when (presenterType) {
            CommentaryMode.Commentary -> {
                // Resize the window so the comment input stays above the keyboard
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                createCommentaryPresenter(extras)
            }
            CommentaryMode.CustomFeeds -> createCustomFeedPresenter(extras)
            else -> null
        }
        // createCommentaryPresenter returns null when the section or the item cannot be found, and
        // the activity then closes before any content is set.
        if (presenter == null) {
            finish()
            return
        } else {
            presenter?.let {
                it.lifecycle?.let { observer -> lifecycle.addObserver(observer) }
            }
        }
        overrideEnterAnimation()

        setContent {
            presenter?.renderContent()
        }
    }

    override fun onDestroy() {
        presenter?.let {
            it.lifecycle?.let { observer -> lifecycle.removeObserver(observer) }
        }
        super.onDestroy()
    }

    companion object
}
