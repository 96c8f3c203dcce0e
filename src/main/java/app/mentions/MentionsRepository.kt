/*
 * Searches profile sections for the query on the IO dispatcher and maps the first stream's result
 * items to MentionTarget, turning a missing username, name or id into an empty string. An
 * unsuccessful response, or a missing body, stream or item list, yields an empty list.
 */
package app.mentions

import app.feed.item.MentionTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.FlapApi

class MentionsRepository(private val flapService: FlapApi) {
    suspend fun searchMentions(query: String?): List<MentionTarget> = withContext(Dispatchers.IO) {
        flapService.searchSections(query, "profile")
            .takeIf { it.isSuccessful }
            ?.body()
            ?.stream?.firstOrNull()?.searchResultItems?.map {
                MentionTarget(
                    handle = it.username ?: "",
                    name = it.displayName ?: "",
                    targetId = it.id ?: "",
                    image = it.imageURL,
                )
            } ?: emptyList()
    }
}
