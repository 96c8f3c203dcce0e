package referral

import android.net.Uri
import app.feed.item.PostItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/** The referrer sites see for pages the app opens: the app itself (android-app://package). */
object ReferrerHelper {
    fun referrerFor(item: PostItem<FeedItem>): Uri =
        Uri.parse("android-app://" + FlipboardManager.instance.appContext.packageName)
}
