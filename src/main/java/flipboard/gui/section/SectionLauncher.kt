/*
 * Builds and starts the intent that opens one section. The companion factories first resolve a
 * Section from links, drawer items, search results, table-of-contents entries or ids. They usually
 * reuse the current user's section, register new ones as pending, and may copy ad data onto it
 * through applyAd. start and the open helpers then go through buildIntent, which sends the user to
 * the service login screen when the section's service is configured but not signed in, and to the
 * section screen otherwise.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The constructor is private, so instances come only from the factory methods below.
 */
class SectionLauncher private constructor(private val section: Section) {

    fun start(
        context: Context,
        navFrom: String,
        title: String? = null,
        subtitle: String? = null,
        imageUrl: String? = null,
        compact: Boolean = false,
        handler: ((Intent) -> Unit)? = null,
    ) {
        context.startActivity(buildIntent(context, navFrom, title, subtitle, imageUrl, compact, handler))
    }

    fun buildIntent(
        context: Context,
        navFrom: String,
        title: String? = null,
        subtitle: String? = null,
        imageUrl: String? = null,
        compact: Boolean = false,
        handler: ((Intent) -> Unit)? = null,
    ): Intent {
        val sectionId = section.remoteId
        // Sections of a service the user has not signed in to open the login screen instead
        return if (FlipboardManager.instance.hasConfigService(sectionId) &&
            !FlipboardManager.instance.currentUser.hasAccount(sectionId)
        ) {
            // On the login path title, subtitle, image, compact and handler are all ignored; only
            // the section id and navFrom are passed.
            Intent(context, ServiceLoginActivity::class.java).apply {
                putExtra("service", sectionId)
                putExtra("extra_usage_login_opened_from", navFrom)
            }
        } else {
            SectionActivity.Launcher.createIntent(context, sectionId, navFrom, title, subtitle, imageUrl, compact).also { intent ->
                if (context is FlipboardActivity && !context.launchedByFlipboard) {
                    intent.putExtra("launched_by_flipboard_activity", false)
                }
                // The handler can adjust the section intent before it is returned or started.
                handler?.invoke(intent)
            }
        }
    }

    fun open(context: Context, navFrom: String) {
        start(context = context, navFrom = navFrom)
    }

    fun openWithSection(context: Context, navFrom: String, title: String?, subtitle: String?) {
        start(context = context, navFrom = navFrom, title = title, subtitle = subtitle)
    }

    companion object Factory {

        @JvmStatic
        fun create(sectionLink: ValidSectionLink, ad: Ad? = null, section: Section? = null): SectionLauncher {
            // This factory makes no addPendingSection call; the Section comes from fromValidLink
            // with any ad data applied.
            return Section.fromValidLink(sectionLink).also { applyAd(it, ad, section) }.let { SectionLauncher(it) }
        }

        @JvmStatic
        fun fromDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val user = FlipboardManager.instance.currentUser
            // The drawer item's remote id is looked up as a string; a new Section is built from
            // the item and added as pending only when none exists.
            val section =
                user.findSection(sectionItem.remoteid.toString())
                    ?: Section(sectionItem).also { user.addPendingSection(it) }

            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromFeedLink(sectionLink: FeedSectionLink): SectionLauncher {
            return fromFeedLinkWithAd(sectionLink)
        }

        @JvmStatic
        fun fromFeedLinkWithAd(sectionLink: FeedSectionLink, ad: Ad? = null, section: Section? = null): SectionLauncher {
            // The !! throws a NullPointerException if the feed link cannot be converted to a valid
            // link.
            return create(sectionLink.toValidSectionLink()!!, ad, section)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val user = FlipboardManager.instance.currentUser
            val section =
                user.findSection(searchResultItem.remoteid.toString())
                    ?: Section(searchResultItem).also { user.addPendingSection(it) }

            return SectionLauncher(section)
        }

        fun fromToc(tocSection: TocSection): SectionLauncher {
            val user = FlipboardManager.instance.currentUser
            val section = user.findSection(tocSection.remoteid)
                ?: Section(tocSection).also { user.addPendingSection(it) }

            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            val user = FlipboardManager.instance.currentUser
            // The passed section is returned even when the user already has one with the same
            // remote id; it is only registered when absent.
            if (user.findSection(section.remoteId) == null) {
                user.addPendingSection(section)
            }

            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSectionId(sectionId: String): SectionLauncher {
            // With no other parts given, the service defaults to flipboard.
            return fromSectionIdWithMap(sectionId)
        }

        @JvmStatic
        fun fromSectionInfo(sectionId: String, title: String?, subtitle: String?, imageUrl: String?, service: String?): SectionLauncher {
            // Here the service is passed as given, so a null service replaces the flipboard
            // default.
            return fromSectionIdWithMap(sectionId, title, subtitle, imageUrl, service, null, null, null)
        }

        @JvmStatic
        fun fromSectionIdWithAd(sectionId: String, title: String?, subtitle: String?, imageUrl: String?, service: String?, ad: Ad?, section: Section?): SectionLauncher {
            return fromSectionIdWithMap(sectionId, title, subtitle, imageUrl, service, ad, section, null)
        }

        @JvmStatic
        fun fromSectionIdWithMap(
            sectionId: String,
            title: String? = null,
            subtitle: String? = null,
            imageUrl: String? = null,
            service: String? = "flipboard",
            ad: Ad? = null,
            section: Section? = null,
            map: Map<String, Any>? = null,
        ): SectionLauncher {
            val newSection =
                FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(sectionId, title, subtitle, imageUrl, service, false)
                .also {
                    // Ad data is applied before the extras map is set; the map may be null and is
                    // handed to setExtras as is.
                    applyAd(it, ad, section)
                    it.setExtras(map)
                }

            return SectionLauncher(newSection)
        }

        fun fromSidebarGroups(sectionId: String, feedType: String?, title: String, configSectionListWrapper: List<SidebarGroup>?, initialPage: List<FeedItem> = emptyList()): SectionLauncher {
            val section = FlipboardManager.instance.currentUser.findSection(sectionId)
            // Sidebar groups and the initial page are applied only to a newly built section; an
            // existing section is reused as found.
            return fromSection(section ?: Section(sectionId, feedType, title, "flipboard", null, false).also {
                it.setSidebarGroups(configSectionListWrapper)
                it.items.addAll(initialPage)
            })
        }

        private fun applyAd(
            section: Section,
            ad: Ad?,
            section1: Section?,
        ) {
            // Nothing is changed when no ad is given.
            if (ad != null) {
                // A numeric ad id becomes the number offset, for example "42" gives 42, while a
                // null or non-numeric id such as "abc" gives 0.
                section.setNumberOffset(ad.ad_id?.toIntOrNull() ?: 0)
                section.setSubtitle(ad.sub_type)
                // The custom title is the other section's remote id, set only when that section is
                // given.
                section1?.let { section.setCustomTitle(it.remoteId) }
                section.setAdMetrics(ad.metricValues)
            }
        }
    }
}
