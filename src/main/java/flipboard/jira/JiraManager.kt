/*
 * Declares the Jira REST calls as a Retrofit interface and builds one implementation of it over
 * the given OkHttp client. Gson parses the responses, which come back as RxJava 3 Observables or a
 * Completable. Nothing is sent until a caller subscribes. Filing a report starts with createIssue,
 * whose returned key then names the issue for addAttachments and issueUrl.
 */
package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** The Jira REST calls the report form makes. */
interface JiraService {
    /**
     * The path has no leading slash, so it resolves under baseUrl and keeps any path prefix that
     * URL has.
     */
    @GET("rest/api/2/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    /**
     * Gson writes the Issue as a "fields" object, with the issue type under "issuetype" as
     * IssueFields names it.
     */
    @POST("rest/api/2/issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /** Uploads the report's diagnostics to issue [key]; a null part is left out. */
    @Multipart
    @POST("rest/api/2/issue/{key}/attachments")
    fun addAttachments(
        @Path("key") key: String,
        @Part("user_info.json") userInfo: RequestBody?,
        @Part("section.json") section: RequestBody?,
        @Part("items_on_page.txt") itemsOnPage: RequestBody?,
        @Part("user_state.json") userState: RequestBody?,
        @Part("global_prefs.json") globalPrefs: RequestBody?,
        @Part("user_prefs.json") userPrefs: RequestBody?,
        @Part("favorites.json") favorites: RequestBody?,
        @Part("request_logs.json") requestLogs: RequestBody?,
        @Part("ad_request_logs.json") adRequestLogs: RequestBody?,
        @Part("screenshot.png") screenshot: RequestBody?,
        @Part("experiments.txt") experiments: RequestBody?,
        @Part("network.json") network: RequestBody?,
        @Part("diagnostics.json") diagnostics: RequestBody?,
        @Part("log.txt") log: RequestBody?
    ): Completable
}

/**
 * Talks to the Jira server at [baseUrl] (configurable; it must end with a slash).
 */
class JiraManager(httpClient: OkHttpClient, val baseUrl: String = DEFAULT_BASE_URL) {
    companion object {
        const val DEFAULT_BASE_URL = "https://issues.example/"
    }

    /**
     * Retrofit's baseUrl throws IllegalArgumentException when the URL's path doesn't end in a
     * slash, so a bad baseUrl fails when the manager is constructed. issueUrl also relies on that
     * slash: key "FL-1234" gives baseUrl followed by "browse/FL-1234".
     */
    val service: JiraService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(JiraService::class.java)

    /** The web page of issue [key]. */
    fun issueUrl(key: String): String = baseUrl + "browse/" + key
}
