/*
 * Shows a HomeView presenter as the whole screen with touch interception off. It calls the
 * presenter's exit on each pause and resets its titles to null on each resume.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.tv.HomeView

class FlipboardTvActivity : FlipboardActivity() {
    private lateinit var flipboardTvPresenter: HomeView

    override fun getScreenName(): String = "flipboard_tv_home"

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        interceptTouches = false
        flipboardTvPresenter = HomeView(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        // The presenter exits before the base class handles the pause.
        flipboardTvPresenter.exit()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.setTitles(null, null)
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }
}
