package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import json.JsonUtil

/**
 * A page in reader form: the server's parsed article, handed to the reader page's loader script
 * as JSON. Parcelled as that JSON.
 */
class ReaderDocument(val payload: Payload?) : Parcelable {

    /** The parsed article; [document] is the JSON tree the loader script reads. */
    class Payload(val document: Map<String, Any?>?)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(payload?.document?.let { JsonUtil.toJsonString(it) })
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(source: Parcel): ReaderDocument {
                val json = source.readString()
                @Suppress("UNCHECKED_CAST")
                val document = json?.let { JsonUtil.gson().fromJson(it, Map::class.java) as Map<String, Any?> }
                return ReaderDocument(json?.let { Payload(document) })
            }

            override fun newArray(size: Int): Array<ReaderDocument?> = arrayOfNulls(size)
        }
    }
}
