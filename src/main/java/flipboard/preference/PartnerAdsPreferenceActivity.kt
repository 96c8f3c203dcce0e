/*
 * A standalone activity that shows the ad settings fragment under the settings title, with a
 * static start helper. It does not consult savedInstanceState, so every onCreate, recreations
 * included, replaces the container with a fresh AdSettingsFragment.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.BaseActivity
import flipboard.gui.actionbar.FLToolbar
import app.settings.AdSettingsFragment
import res.LayoutIds
import res.StringIds
import res.ViewIds

class PartnerAdsPreferenceActivity : BaseActivity() {

    private lateinit var toolbar: FLToolbar

    override fun getScreenName() = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.partnerAdsActivity)

        toolbar = findViewById(ViewIds.toolbar)
        toolbar.resetTitleState()
        setToolbar(toolbar)
        toolbar.setTitle(StringIds.settingsTitle)

        supportFragmentManager.beginTransaction().apply {
            replace(ViewIds.fragmentContainer, AdSettingsFragment())
            commit()
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // NEW_TASK allows starting from a non-Activity context such as an application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
