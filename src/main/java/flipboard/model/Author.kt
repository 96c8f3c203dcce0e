/*
 * Holds the nullable profile fields of an author; @JvmField lets Java code read and write them as
 * plain fields.
 */
package flipboard.model

/** The person behind a section or magazine. */
class Author : json.BaseModel() {
    @JvmField var userid: String? = null
    @JvmField var authorID: String? = null
    @JvmField var authorDisplayName: String? = null
    @JvmField var authorUsername: String? = null
    @JvmField var authorDescription: String? = null
    @JvmField var authorImage: Image? = null
}
