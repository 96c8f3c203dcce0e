/*
 * Parcelable holder for the caption, links, author, target magazine, creation time and flags of a
 * flip. writeToParcel and CREATOR use the same field order, and the nullable list and long are
 * each preceded by an int flag, 1 when present and 0 when null, so any change must be made to both
 * sides together.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink

data class FlipAttribution(
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {
    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<FlipAttribution> {
            // The cast turns the mapped list of nullable readParcelable results into the declared
            // non-null element type.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): FlipAttribution = FlipAttribution(
                captionText = parcel.readString(),
                sectionLinks = if (parcel.readInt() == 0) null else {
                    val size = parcel.readInt()
                    (0 until size).map {
                        parcel.readParcelable<ValidSectionLink>(FlipAttribution::class.java.classLoader)
                    } as List<ValidSectionLink>
                },
                authorDisplayName = parcel.readString(),
                authorAvatarUrl = parcel.readString(),
                targetMagazineTitle = parcel.readString(),
                dateCreated = if (parcel.readInt() != 0) parcel.readLong() else null,
                contextItemIsStatus = parcel.readInt().let { it != 0 },
                isContextItem = parcel.readInt().let { it != 0 }
            )

            override fun newArray(size: Int): Array<FlipAttribution?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) = out.run {
        writeString(captionText)
        // The also block returns the non-null list, so the elvis writes 0 only when sectionLinks
        // is null.
        sectionLinks?.also {
            run {
                writeInt(1)
                writeInt(it.size)
                it.forEach { link ->
                    writeParcelable(link, flags)
                }
            }
        } ?: writeInt(0)
        writeString(authorDisplayName)
        writeString(authorAvatarUrl)
        writeString(targetMagazineTitle)
        // Same flag scheme as the list: 1 then the long when set, or a lone 0 when null.
        dateCreated?.also {
            run {
                writeInt(1)
                writeLong(it)
            }
        } ?: writeInt(0)
        writeInt(if (contextItemIsStatus) 1 else 0)
        writeInt(if (isContextItem) 1 else 0)
    }

}
