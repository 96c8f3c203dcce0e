package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import res.StringIds

/**
 * Opens the connected accounts page when `page_type` is 1 and the profile
 * page otherwise, then finishes.
 *
 * `page_type` values:
 *   0 = profile (default)
 *   1 = connected accounts
 */
class BriefingProfileShim : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A missing or unknown page_type opens the profile page.
		val pageType = intent.getIntExtra(PAGE_TYPE_EXTRA, PAGE_TYPE_PROFILE)
		val target = when (pageType) {
			PAGE_TYPE_SYNC_FEED -> {
				val title = resources.getString(StringIds.connected_accounts)
				GenericFragmentActivity.createIntent(
					this,
					title,
					2,
					"briefing"
				)
			}
			else -> Intent(this, ProfileActivity::class.java)
		}
		startActivity(target)
		// Finishing right away leaves this shim out of the back stack.
		finish()
	}

	companion object {
		const val PAGE_TYPE_EXTRA = "page_type"
		const val PAGE_TYPE_PROFILE = 0
		const val PAGE_TYPE_SYNC_FEED = 1
	}
}
