package flipboard.jira

/** The kinds of issue the report form files, with their Jira issue type ids. */
enum class IssueType(val id: String, val displayName: String) {
    BUG("1", "Bug"),
    FEATURE("2", "New Feature"),
    TASK("3", "Task")
}

/** The projects the report form files into; componentId, when set, is sent as the component. */
enum class JiraProject(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("Client", "13570", null),
    ADS("Ads", "13571", null),
    CONTENT("Content", "13572", null)
}
