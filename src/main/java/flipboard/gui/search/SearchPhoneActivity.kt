package flipboard.gui.search

import android.content.Context
import android.content.Intent

/**
 * Opens search on phones: the explore (content guide) page of the home screen, which holds the
 * search box. A query, when given, goes along as "extra_search_query".
 */
object SearchPhoneActivity {
    private const val HOME_CAROUSEL_ACTIVITY = "flipboard.gui.board.HomeCarouselActivity"

    /** The home screen's page index of the content guide (see HomeCarouselActivity.navIntentWithTarget). */
    private const val CONTENT_GUIDE_PAGE_INDEX = 2

    @JvmStatic
    fun start(context: Context, query: String?) {
        val intent = Intent()
            .setClassName(context.packageName, HOME_CAROUSEL_ACTIVITY)
            .putExtra("flipboard_nav_from", "search")
            .putExtra("extra_target_page_index", CONTENT_GUIDE_PAGE_INDEX)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (query != null) {
            intent.putExtra("extra_search_query", query)
        }
        context.startActivity(intent)
    }

    @JvmStatic
    fun startWithQuery(context: Context, query: String?) = start(context, query)
}
