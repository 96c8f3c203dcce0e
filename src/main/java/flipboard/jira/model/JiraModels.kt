package flipboard.jira.model

import com.google.gson.annotations.SerializedName

/** A Jira user, as user search returns it; its text form is its JSON (the report screen stores the last reporter so). */
class User(
    val accountId: String,
    val displayName: String,
    val avatarUrls: Map<String, String> = emptyMap()
) : json.BaseModel()

/** A reference by id, the form Jira takes a project, component, issue type or reporter in. */
data class Field(val id: String)

/** The fields of an issue to create. */
data class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    @SerializedName("issuetype") val issueType: Field,
    val reporter: Field,
    val summary: String,
    val description: String
)

/** The body of a create-issue request. */
data class Issue(val fields: IssueFields)

/** What Jira answers to a created issue; [key] is e.g. "FL-1234". */
data class IssueResponse(val id: String, val key: String)
