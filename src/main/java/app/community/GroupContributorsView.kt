/*
 * Builds a contributors panel for a community section: it inflates a layout, shows the section
 * title and a description built from sidebar metrics, and connects a tabbed pager to a
 * CommunityPagerAdapter. When the section has a join target, it requests the first page of members
 * and the first page of experts at construction. It requests further pages when the adapter
 * reports that a list's bottom was reached. Each list keeps its own next-page key and an
 * AtomicBoolean guard, so at most one request per list runs at a time. Callers take the root view
 * from getView and attach it themselves.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.messaging.NoOpConsumer
import util.bindToView
import com.google.android.material.tabs.TabLayout
import util.RxUtils
import util.RxUtils.observeOnMain
import util.RxUtils.toMainThread
import dk.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.Commentary
import flipboard.model.FeedSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.LayoutIds
import res.StringIds
import res.ViewIds
import java.util.concurrent.atomic.AtomicBoolean

class GroupContributorsView(private val activity: FlipboardActivity, private val section: Section) {
    /**
     * Inflated with a null parent, so the layout's root layout params are not applied until the
     * caller adds this view to a container.
     */
    private val contentView =
        LayoutInflater.from(activity)
            .inflate(LayoutIds.group_contributors, null)

    private val titleView: TextView = contentView.findViewById(ViewIds.group_contributors_title)
    private val descriptionView: TextView = contentView.findViewById(ViewIds.group_contributors_description)
    private val tabLayout: TabLayout = contentView.findViewById(ViewIds.group_contributors_tab)

    private val viewPager: GroupMemberViewPager = contentView.findViewById(ViewIds.group_contributors_view_pager)

    private val contributorsAdapter = CommunityPagerAdapter(activity, section)

    /**
     * One guard per list, the members list and the experts list, so a bottom event on one list
     * never blocks paging of the other.
     */
    private val newerLoading = AtomicBoolean(false)
    private val olderLoading = AtomicBoolean(false)

    /**
     * olderPageKey pages the experts list and newerPageKey pages the members list. Null before the
     * first response means the first page. Null after a response means there are no further pages
     * to request.
     */
    private var olderPageKey: String? = null
    private var newerPageKey: String? = null

    init {
        viewPager.setDisableSwipe(FlipboardManager.instance.isTabletMode)
        titleView.text = section.title

        section.sidebarGroupsObservable
            .map { sidebarGroups ->
                // Keep only magazine groups rendered in the sidebar that have items
                sidebarGroups.filter { group ->
                    val contributorsSidebar =
                        group.usageType == "magazines" && group.renderHints.firstOrNull { it.type == "sidebar" } != null
                    // A group is kept only when all three hold: usageType is "magazines", at least
                    // one render hint has type "sidebar", and items is non-null.
                    contributorsSidebar && group.items != null
                }
            }
            .bindToView(contentView)
            .observeOnMain()
            .doOnNext { list ->
                val sidebarGroup = list.firstOrNull { group -> group.metrics != null }
                val contributorsHint =
                    sidebarGroup?.metrics?.firstOrNull { metric -> metric.type == "contributors" }
                // Falls back to 0 when there is no such group or no metric of type "contributors",
                // and this hides the count prefix.
                val numContributors = contributorsHint?.raw ?: 0
                val descriptionBuilder = StringBuilder()
                // Example: with raw 12, the text is the formatted count, then the separator
                // string, then authorDescription. With 0, the text is authorDescription alone.
                if (numContributors > 0) {
                    val experts = StringFormatter.format(
                        activity.resources.getString(StringIds.contributors_count_format),
                        numContributors
                    )
                    val details = activity.resources.getString(StringIds.inline_activity_separator)
                    descriptionBuilder.append(experts).append(details)
                }
                descriptionBuilder.append(section.meta.authorDescription)
                descriptionView.text = descriptionBuilder
            }
            .subscribe()

        viewPager.setAdapter(contributorsAdapter)
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter is set
        // first.
        tabLayout.setupWithViewPager(viewPager)

        val joinTarget = section.meta.joinTarget
        if (joinTarget != null) {
            // Both first pages are requested with null keys. Until a response stores a key, the
            // bottom callbacks below do nothing.
            loadNewerContributors(joinTarget, newerPageKey)
            loadOlderContributors(joinTarget, olderPageKey)
            contributorsAdapter.setOnMembersBottomReached {
                if (newerPageKey != null) {
                    loadNewerContributors(joinTarget, newerPageKey)
                }
            }
            // Experts paging goes through loadOlderContributors and members paging goes through
            // loadNewerContributors.
            contributorsAdapter.setOnExpertsBottomReached { if (olderPageKey != null) loadOlderContributors(joinTarget, olderPageKey) }
        }
    }

    fun getView(): View = contentView

    private fun loadOlderContributors(joinTarget: String, pageKey: String?) {
        // If a request for this list is already running, compareAndSet fails and the call is
        // dropped rather than queued.
        if (olderLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.api
                .getCommunityExperts(joinTarget, 50, pageKey)
                .toMainThread()
                .bindToView(contentView)
                .observeOnMain()
                .doOnNext { response ->
                    val experts = response.contributors
                    contributorsAdapter.setExperts(experts.map { it.toCommentary() })
                    // The next page key comes from the response. A null key stops further requests
                    // from the bottom callback.
                    olderPageKey = response.pageKey
                }
                .doFinally {
                    // doFinally runs after completion, error or disposal, so the guard is always
                    // released and later bottom events can load again.
                    olderLoading.set(false)
                }
                .subscribe(NoOpConsumer())
        }
    }

    private fun loadNewerContributors(joinTarget: String, pageKey: String?) {
        if (newerLoading.compareAndSet(false, true)) {
            FlipboardManager.instance.flapClient.api
                .getCommunityMembersPage(joinTarget, 50, pageKey)
                .toMainThread()
                .bindToView(contentView)
                .observeOnMain()
                .doOnNext { response ->
                    val contributors = response.contributors
                    contributorsAdapter.setMembers(contributors.map { it.toCommentary() })
                    // Same key handling as the experts list, applied to the members list.
                    newerPageKey = response.pageKey
                }
                .doFinally {
                    newerLoading.set(false)
                }
                .subscribe(NoOpConsumer())
        }
    }
}

/** A community member or expert as a commentary entry of that user, as the member lists show them. */
private fun FeedSection.toCommentary(): Commentary = Commentary().also {
    it.userid = userid
    it.service = service
    it.authorUsername = authorUsername
    // Falls back to the section title when there is no display name, and to the section image when
    // there is no author image.
    it.authorDisplayName = authorDisplayName ?: title
    it.authorDescription = authorDescription
    it.authorImage = authorImage ?: image
}
