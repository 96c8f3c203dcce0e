package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section

/**
 * The full page ad page of [adHolder]: its ad's item alone on the page, with the holder attached.
 */
fun SectionPageTemplates.createAdGroup(section: Section, adHolder: AdManager.AdHolder): Group =
    Group(section, singleItemTemplate(), adHolder.ad.item, Group.GroupType.AD).also { it.adHolder = adHolder }

/**
 * The page of a DFP companion ad: its custom template item alone on the page.
 */
fun SectionPageTemplates.createCompanionAdGroup(section: Section, customTemplateAd: FeedItem): Group =
    Group(section, singleItemTemplate(), customTemplateAd, Group.GroupType.AD)
