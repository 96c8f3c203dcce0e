package app.settings

import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import json.JsonUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Reads an issue of the Jira server at [baseUrl] and the "selected section" file attached to it,
 * so internal tools can open the section an issue report was filed from. Calls block; run them off
 * the main thread.
 */
class JiraDebugService(private val client: OkHttpClient, private val baseUrl: String) {
    class Attachment {
        var filename: String? = null

        /** The attachment's download URL. */
        @SerializedName("content")
        var jsonUrl: String? = null
    }

    class Fields {
        var attachments: List<Attachment>? = null
    }

    class JiraIssue {
        var fields: Fields = Fields()
    }

    /** The section a report was filed from, as ReportBuilder attaches it. */
    class SelectedSection {
        var tocSection: TocSection = TocSection()
        var sidebar: List<SidebarGroup>? = null
        var items: List<FeedItem> = emptyList()
    }

    private fun <T> get(url: String, type: Class<T>): T {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} for $url")
            }
            return JsonUtil.fromJson(response.body?.string(), type) ?: throw IOException("Empty response for $url")
        }
    }

    fun fetchIssue(key: String): JiraIssue = get(baseUrl + "rest/api/2/issue/" + key, JiraIssue::class.java)

    fun fetchSelectedSection(url: String): SelectedSection = get(url, SelectedSection::class.java)
}
