package app.feed.item

import com.flipboard.data.models.ValidImage

/**
 * A playable audio track with its title, artist and album art.
 */
class AudioItem<T>(
    core: ItemCore<T>,
    val author: Author2,
    val audioURL: String,
    val audioTitle: String?,
    val audioArtist: String?,
    val postedBy: String?,
    override val description: String?,
    val albumArtImage: ValidImage?,
) : Item2<T>("audio", core), Authored by author
