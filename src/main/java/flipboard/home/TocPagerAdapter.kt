/*
 * Supplies the pages of the tablet toc flip view: a cover page and a toc page. Each is inflated
 * once in init and handed to the pager as both the view and its key. Remote config decides whether
 * the cover exists, and the page count and both indexes follow from that one check. The toc page
 * shows a user header kept current by two subscriptions tied to the root view. Its buttons open
 * the profile, search and notifications dialogs, which TocPresenter also calls.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import util.applySchedulers
import util.format
import flipboard.activities.FlipboardActivity
import flipboard.activities.PageVisibility
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import flipboard.service.SessionRequest
import flipboard.service.UserSession
import flipboard.util.ImageLoader
import pager.FlipPagerAdapter
import popups.NotificationsDialogFragment
import popups.ProfileDialogFragment
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.bindToView
import subjects.LengthenUrlSubject
import app.tile.TableOfContents
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

internal class TocPagerAdapter(
    private val activity: FlipboardActivity,
    model: TabletTocActivity.TocModel,
    root: ViewGroup
) : FlipPagerAdapter() {
    private val coverPage: CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val nameView: FLTextView
    private val infoView: FLStaticTextView
    private val badgeView: View
    /**
     * Exposes the notifications badge found in the toc page.
     */
    val badge get() = badgeView

    /**
     * instantiateItem returns the page view itself as the key, so identity with the view is the
     * whole test.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun getCount() = if (isCoverEnabled()) 2 else 1

    override fun addPage(container: ViewGroup, position: Int, `object`: Any) =
        container.addView(
            if (position == coverIndex()) {
                coverPage
            } else if (position == tocIndex()) {
                tocPage
            } else {
                // Example: with the cover disabled, getCount is 1, so position 1 matches neither
                // index (-1 and 0) and ends here.
                throw IllegalArgumentException("position doesn't exist: $position")
            }
        )

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        if (position == coverIndex()) {
            coverPage.also { container.addView(it) }
        } else if (position == tocIndex()) {
            tocPage.also { container.addView(it) }
        } else {
            throw IllegalArgumentException("position doesn't exist: $position")
        }

    /**
     * The pager names the page it shows here: the cover's slideshow runs only while it is that page.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        PageVisibility.update(coverPage, `object` === coverPage)
    }

    /**
     * Check to see if there is a cover page at index 0 or not.
     */
    companion object CoverHelper {
        /**
         * Read from remote config on every call, not cached. Any value other than no_cover enables
         * the cover. With the cover, it is index 0 and the toc is 1; without it, the toc is 0 and
         * coverIndex is -1, which no position matches.
         */
        private fun isCoverEnabled() =
            FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        private fun coverIndex() = if (isCoverEnabled()) 0 else -1

        fun tocIndex() = if (isCoverEnabled()) 1 else 0
    }

    init {
        coverPage = activity.layoutInflater.inflate(LayoutIds.toc_cover_page, root, false) as CoverPage
        coverPage.bindViews()

        tocPage = activity.layoutInflater.inflate(LayoutIds.toc_page, root, false)
        avatarView = tocPage.findViewById(ViewIds.toc_page_avatar)
        nameView = tocPage.findViewById(ViewIds.toc_page_user_name)
        infoView = tocPage.findViewById(ViewIds.toc_page_user_info)
        badgeView = tocPage.findViewById(ViewIds.toc_page_notifications_badge)
        val tiles = tocPage.findViewById<ViewGroup>(ViewIds.toc_page_tiles)
        // The toc page shows the plain table (no header options), in the user's order without drag.
        val table = TableOfContents(
            activity, model,
            fullOptions = false,
            rearrangeEnabled = false
        )
        tiles.addView(table.view)

        // Binds the user present at construction. The subscription below rebinds from the current
        // user each time userChanges emits.
        bindUser(FlipboardManager.instance.currentUser)
        LengthenUrlSubject.userChanges.observe().applySchedulers()
            .doOnNext { bindUser(FlipboardManager.instance.currentUser) }
            .bindToView(root).subscribe()

        // The filter keeps only SessionRequest events, so the cast in ItemCaster that follows
        // cannot fail. The event itself is not read: each one re-checks the current user's unread
        // count, showing the badge for 1 or more and hiding it for 0.
        UserSession.updates.events()
            .filter(InstanceFilter)
            .map(ItemCaster)
            .applySchedulers()
            .doOnNext {
                badge.visibility = if (
                    FlipboardManager.instance.currentUser.unreadNotificationCount > 0
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
            .bindToView(root).subscribe()

        tocPage.findViewById<View>(ViewIds.toc_page_profile_button).setOnClickListener {
            openProfile()
        }
        tocPage.findViewById<View>(ViewIds.toc_page_search_button).setOnClickListener {
            // The search button opens the dialog with no target group; TocPresenter.showGroup
            // passes one.
            openSearch(null)
        }
        tocPage.findViewById<View>(ViewIds.toc_page_notifications_button).setOnClickListener {
            openNotifications()
        }
        tocPage.findViewById<View>(ViewIds.toc_page_refresh_button)
            .setOnClickListener { table.resetSectionTimestamps() }
    }

    fun openProfile() {
        ProfileDialogFragment().showIfActive(activity, "profile")
    }

    fun openNotifications() {
        NotificationsDialogFragment().showIfActive(activity, "notifications")
    }

    fun openSearch(groupId: String?) {
        TocDialogFragment.create(groupId)
            .showIfActive(activity, "search")
    }

    /**
     * Each branch sets every header view, so calling it again for another user fully replaces what
     * the earlier user left.
     */
    fun bindUser(user: UserSession) {
        if (user.isLoggedOut) {
            activity.resources.apply {
                nameView.text = getString(StringIds.logged_out_user_name)
                infoView.text = getString(StringIds.logged_out_user_info)
                infoView.visibility = View.VISIBLE
                avatarView.setImageResource(DrawableIds.avatar_default)
            }
        } else {
            // A logged-in user must have a flipboard account here; if findAccount returns null,
            // the !! throws.
            val account = user.findAccount("flipboard")!!
            if (account.icon == null) {
                avatarView.setImageResource(DrawableIds.avatar_default)
            } else {
                ImageLoader.createRequestFactory(activity)
                    .placeholderResId(DrawableIds.avatar_default)
                    .fromUrl(account.icon)
                    .into(avatarView)
            }
            nameView.text = account.name

            val subscriptions = user.allMagazines
            // Example: 1 magazine uses the single string, and 3 use the plural string formatted
            // with 3. With none, the info line is hidden.
            if (subscriptions.isNotEmpty()) {
                val mc = subscriptions.size
                val string = when (mc) {
                    1 -> activity.resources.getString(StringIds.magazine_count_single)
                    else -> activity.resources.getString(StringIds.magazine_count_plural)
                }
                infoView.text = format(string, mc)
                infoView.visibility = View.VISIBLE
            } else {
                infoView.visibility = View.GONE
            }
        }
    }

    private object InstanceFilter : Predicate<Any> {
        override fun test(it: Any): Boolean {
            return it is SessionRequest
        }
    }

    private object ItemCaster : Function<Any, SessionRequest> {
        override fun apply(it: Any): SessionRequest {
            return it as SessionRequest
        }
    }
}
