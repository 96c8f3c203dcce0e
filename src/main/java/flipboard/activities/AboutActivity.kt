/*
 * Shows the about screen with version, device and udid text, links to terms, privacy and support,
 * and an optional long-click entry to partner ad settings that Remote Config controls. It also
 * watches raw touches for a three-stroke gesture: a downward swipe, then two rightward swipes, the
 * last of which opens a detail page.
 */
package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.experiments.RemoteConfigFlags
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import kotlin.math.abs
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.startup.HelpshiftManager
import app.startup.IntentNavigator

class AboutActivity : FlipboardActivity() {
	override fun getScreenName() = "about"

	/**
	 * Counts touch-downs in the current gesture attempt; the start coordinates are those of the
	 * latest touch-down.
	 */
	private var tapCount = 0
	private var touchStartX = 0f
	private var touchStartY = 0f

	override fun dispatchTouchEvent(me: MotionEvent): Boolean {
		val action = me.action and MotionEvent.ACTION_MASK
		if (action == MotionEvent.ACTION_DOWN) {
			tapCount++
			touchStartX = me.x
			touchStartY = me.y
		} else if (action == MotionEvent.ACTION_UP) {
			// Stroke one must move over 400 px down with under 50 px sideways drift. It returns
			// early without resetting tapCount, so the next touch-down makes it 2; any other
			// single tap falls through to the reset below.
			if (tapCount == 1 && abs(me.x - touchStartX) < 50 && me.y > touchStartY + 400) {
				return super.dispatchTouchEvent(me)
			}
			// Stroke two, a rightward swipe over 100 px with under 50 px vertical drift, is
			// consumed and also keeps the count.
			if (tapCount == 2 && abs(me.y - touchStartY) < 50 && me.x > touchStartX + 100) {
				return true
			}
			if (tapCount == 3 && abs(me.y - touchStartY) < 50 && me.x > touchStartX + 100) {
				startActivity(
					android.content.Intent(this, DetailActivity::class.java)
						.putExtra("detail_open_url", "https://links.example/about-android")
				)
			}
			// A failed later stroke, or the finished third one, resets the sequence and is
			// consumed.
			if (tapCount > 1) {
				tapCount = 0
				return true
			}
			tapCount = 0
		}
		// While a sequence is past its first stroke, every event is consumed, so the screen
		// underneath does not react.
		return tapCount > 1 || super.dispatchTouchEvent(me)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Returns early if the base class already finished the activity during onCreate, before
		// any views are looked up.
		if (isFinishing) {
			return
		}
		setContentView(LayoutIds.activity_about)

		val versionText = findViewById<TextView>(ViewIds.version_text)
		val appVersionText = findViewById<TextView>(ViewIds.app_version_text)
		val deviceInfoText = findViewById<TextView>(ViewIds.device_info_text)
		val udidText = findViewById<TextView>(ViewIds.udid_text)
		val debugInfo = findViewById<TextView>(ViewIds.debug_info)
		val experiments = findViewById<TextView>(ViewIds.experiments)
		val onboardingTrackerState = findViewById<TextView>(ViewIds.onboarding_tracker_state)
		val partnerAdsSection = findViewById<View>(ViewIds.partner_ads_section)
		// Without the flag, the section has no long-click action.
		if (RemoteConfigFlags.isAdsPartnerSettingsEnabled) {
			partnerAdsSection.setOnLongClickListener { _ ->
				onPartnerAdsLongClick(partnerAdsSection)
			}
		}
		val flipboardManager = FlipboardManager.instance
		versionText.text =
			String.format("%s %s", getString(StringIds.version_label), flipboardManager.versionName)
		appVersionText.text = String.format("%s", getString(StringIds.app_version))
		deviceInfoText.text = "${flipboardManager.versionName}, store"
		udidText.text = flipboardManager.udid

		debugInfo.visibility = View.GONE

		val uid = flipboardManager.user.uid
		experiments.visibility = View.GONE
		onboardingTrackerState.visibility = View.GONE

		findViewById<View>(ViewIds.terms).setOnClickListener { v ->
			onTermsClick(v)
		}

		findViewById<View>(ViewIds.privacy).setOnClickListener { v ->
			onPrivacyClick(v)
		}

		findViewById<View>(ViewIds.support).setOnClickListener { v ->
			onSupportClick(v)
		}
	}

	private fun onPartnerAdsLongClick(v: View): Boolean {
		PartnerAdsPreferenceActivity.start(v.context)
		return true
	}

	private fun onTermsClick(v: View) {
		IntentNavigator.openUrlFragment(
			this,
			getString(StringIds.terms_of_use),
			ConfigManager.getConfig().termsOfUseURLString,
			"about"
		)
	}

	private fun onPrivacyClick(v: View) {
		IntentNavigator.openUrlFragment(
			this,
			getString(StringIds.privacy_policy),
			ConfigManager.getConfig().privacyPolicyURLString,
			"about"
		)
	}

	private fun onSupportClick(v: View) {
		HelpshiftManager.openChat(this, "about")
	}
}
