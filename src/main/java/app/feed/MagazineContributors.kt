package app.feed

import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.service.Section

/**
 * The people named on a magazine cover's author line: the magazine's author (from the cover
 * item), then the contributors loaded for the section, each once.
 */
fun getContributorsList(section: Section, coverItem: FeedItem): List<FeedSection> {
    val people = mutableListOf<FeedSection>()
    val authorName = coverItem.authorDisplayName
    if (authorName != null) {
        people += FeedSection().apply {
            title = authorName
            authorDisplayName = authorName
            authorUsername = coverItem.authorUsername
            authorImage = coverItem.authorImage
        }
    }
    section.contributors?.forEach { contributor ->
        val name = contributor.authorDisplayName ?: contributor.authorUsername
        if (name != null && people.none { it.title == name }) {
            people += FeedSection().apply {
                title = name
                userid = contributor.userid
                service = contributor.service
                authorDisplayName = contributor.authorDisplayName
                authorUsername = contributor.authorUsername
                authorImage = contributor.authorImage
            }
        }
    }
    return people
}
