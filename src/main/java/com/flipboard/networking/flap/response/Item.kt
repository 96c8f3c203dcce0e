package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * One commentary entry (a comment, like or flip) as the Flap social endpoints return it.
 */
@Serializable
class Item(
    val id: String? = null,
    val type: String? = null,
    val text: String? = null,
    val service: String? = null,
    val userid: String? = null,
    val authorUsername: String? = null,
    val authorDisplayName: String? = null,
    val authorDescription: String? = null,
    val authorImage: Image? = null,
    val dateCreated: Long = 0,
    val parentId: String? = null,
    val canDelete: Boolean = false,
    val isHidden: Boolean? = null,
    val replyCount: Int = 0,
    val likeCount: Int = 0,
    val sectionLinks: List<SectionLink>? = null
)
