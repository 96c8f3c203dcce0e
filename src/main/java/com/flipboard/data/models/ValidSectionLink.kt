package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A link to a section (profile, magazine, topic, ...) that has been checked to carry what opening
 * it needs. A link with a [range] marks a mention: [start, length] in the text it belongs to.
 */
data class ValidSectionLink(
    val remoteid: String? = null,
    val title: String? = null,
    val service: String? = null,
    val sectionType: String? = null,
    val sectionFeedType: String? = null,
    val description: String? = null,
    val isPrivate: Boolean = false,
    val sectionTitle: String? = null,
    val username: String? = null,
    val userID: String? = null,
    val imageUrl: String? = null,
    val itemType: String? = null,
    val linkType: String? = null,
    val range: List<Int>? = null,
    val image: ValidImage? = null,
) : Parcelable {

    val id: String?
        get() = remoteid

    val remoteId: String?
        get() = remoteid

    val feedType: String?
        get() = sectionFeedType

    /** A "feature" link points at the featured content (the flipped item), not at a section. */
    val isFeatured: Boolean
        get() = linkType == LINK_TYPE_FEATURE

    /** A link that can be opened as a section: it has a remote id and is not a featured-content link. */
    val isEligible: Boolean
        get() = !remoteid.isNullOrEmpty() && !isFeatured

    /** A link to a user's profile. */
    val isProfileLink: Boolean
        get() = linkType == "profile"

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(remoteid)
        out.writeString(title)
        out.writeString(service)
        out.writeString(sectionType)
        out.writeString(sectionFeedType)
        out.writeString(description)
        out.writeInt(if (isPrivate) 1 else 0)
        out.writeString(sectionTitle)
        out.writeString(username)
        out.writeString(userID)
        out.writeString(imageUrl)
        out.writeString(itemType)
        out.writeString(linkType)
        if (range == null) {
            out.writeInt(-1)
        } else {
            out.writeInt(range.size)
            range.forEach { out.writeInt(it) }
        }
        out.writeParcelable(image, flags)
    }

    companion object {
        const val LINK_TYPE_FEATURE = "feature"

        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidSectionLink> {
            override fun createFromParcel(parcel: Parcel): ValidSectionLink = ValidSectionLink(
                remoteid = parcel.readString(),
                title = parcel.readString(),
                service = parcel.readString(),
                sectionType = parcel.readString(),
                sectionFeedType = parcel.readString(),
                description = parcel.readString(),
                isPrivate = parcel.readInt() != 0,
                sectionTitle = parcel.readString(),
                username = parcel.readString(),
                userID = parcel.readString(),
                imageUrl = parcel.readString(),
                itemType = parcel.readString(),
                linkType = parcel.readString(),
                range = parcel.readInt().let { size ->
                    if (size < 0) null else List(size) { parcel.readInt() }
                },
                image = parcel.readParcelable(ValidImage::class.java.classLoader)
            )

            override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
        }
    }
}
