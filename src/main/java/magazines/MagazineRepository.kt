package magazines

import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The magazine info dialog's view of a magazine: its details and its contributors. */
class MagazineRepository {

    /** The user's own or contributed magazine with this target (or remote id); null when the user has none. */
    fun getMagazine(magazineTarget: String): Magazine? {
        val user = FlipboardManager.instance.user
        return (user.magazines.orEmpty() + user.contributorMagazines.orEmpty())
            .firstOrNull { it.magazineTarget == magazineTarget || it.remoteid == magazineTarget }
    }

    /** The contributors of the magazine as commentary entries of their users; empty when the request fails. */
    suspend fun getContributors(magazineTarget: String): List<Commentary> = withContext(Dispatchers.IO) {
        runCatching {
            FlipboardManager.instance.flapClient.api.getMagazineContributors(magazineTarget).blockingFirst()
                .contributors.orEmpty()
                .map { contributor ->
                    Commentary().apply {
                        userid = contributor.userid
                        service = contributor.service
                        authorUsername = contributor.authorUsername
                        authorDisplayName = contributor.authorDisplayName ?: contributor.title
                        authorDescription = contributor.authorDescription
                        authorImage = contributor.authorImage ?: contributor.image
                    }
                }
        }.getOrDefault(emptyList())
    }
}
