package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.ViewIds

/**
 * The synthetic "rate me" item: asks the user to rate the app. Each answer is stored as the
 * "rate_state" that UpdateAndRatePrompts reads; yes and no also as the user's reply ("later" asks
 * again later), and yes opens the config's rating URL.
 */
class RateMeItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        for ((id, reply) in listOf(ViewIds.rate_me_yes to "yes", ViewIds.rate_me_later to "later", ViewIds.rate_me_no to "no")) {
            findViewById<View>(id).setOnClickListener { answer(reply) }
        }
    }

    private fun answer(reply: String) {
        val manager = FlipboardManager.instance
        manager.preferences.edit().putString("rate_state", reply).apply()
        if (reply != "later") {
            manager.currentUser.setRateMeReply(reply)
        }
        if (reply == "yes") {
            ConfigManager.config.appRatingURL?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }
}
