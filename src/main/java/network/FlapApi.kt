/*
 * Declares the Retrofit endpoints of the flap service as suspend functions. Every method except
 * searchSections returns a CallResult holding either the typed body or an ErrorResponse, built by
 * the ResultCallAdapterFactory that FlapNetworkModule installs. Paths with a {uid} segment have no
 * matching @Path parameter. Instead, the interceptor from FlapNetworkModule swaps that segment for
 * a user id and appends shared query values such as lang, userid and jobid to each request.
 */
package network

import retrofit2.Response
import app.net.CallResult
import retrofit2.http.GET
import retrofit2.http.DELETE
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Body
import com.flipboard.data.models.Magazine
import com.flipboard.networking.flap.data.BoardResult
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.ErrorResponse
import com.flipboard.networking.flap.data.FlapListResponse
import com.flipboard.networking.flap.data.FlapResult
import com.flipboard.networking.flap.data.FlipusResult
import com.flipboard.networking.flap.data.SearchResult
import com.flipboard.networking.flap.data.StringFlapResult
import retrofit2.http.Field
import retrofit2.http.POST
import retrofit2.http.Query
import okhttp3.RequestBody

interface FlapApi {

    @GET("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptContributorInvite(
        @Query("target") target: String,
        @Query("inviteToken") inviteToken: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * Retrofit repeats the query key for every list element, so each id in itemIds goes out as its
     * own oid pair, and an empty list sends no oid at all.
     */
    @GET("v1/social/activity/{uid}")
    suspend fun getActivity(
        @Query("oid") itemIds: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * Each entry of userId becomes a separate serviceUserid pair next to the single service value.
     */
    @GET("v1/social/block/{uid}")
    suspend fun blockUser(
        @Query("serviceUserid") userId: List<String>,
        @Query("service") service: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getBellSubscriptions(): CallResult<FlapListResponse<Magazine>, ErrorResponse>

    @GET("v1/social/comment/{uid}")
    suspend fun getComment(
        @Query("oid") socialId: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * Retrofit drops null query values, so a null pageKey or parent is left out of the URL.
     */
    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @Query("oid") socialIds: List<String>,
        @Query("limit") commentLimit: Int,
        @Query("pageKey") commentsPageKey: String? = null,
        @Query("parent") parent: String? = null,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * The optimize flag goes out under the key global, as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @Query("oid") socialIds: List<String>,
        @Query("global") optimize: Boolean,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * Query keys differ from the parameter names here: itemId is sent as section, post as url,
     * comment as commentid and author as fuid.
     */
    @GET("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @Query("oid") socialId: String,
        @Query("section") itemId: String,
        @Query("url") post: String,
        @Query("type") type: String,
        @Query("commentid") comment: String,
        @Query("fuid") author: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/likes/{uid}")
    suspend fun getLikes(
        @Query("oid") oids: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(
    ): CallResult<StringFlapResult, ErrorResponse>

    @GET("v1/social/shares/{uid}")
    suspend fun getShares(
        @Query("oid") oids: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * categories and nostream are fixed in the path. The interceptor appends its own values after
     * them. This call returns Response rather than the FlapResult/ErrorResponse pair used elsewhere.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchSections(
        @Query("q") query: String?,
        @Query("see_more") seeMore: String,
    ): Response<SearchResult>

    /**
     * Uses the same path and rawSections query as updateBellStatus and differs only in using
     * DELETE.
     */
    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun deleteBellStatus(
        @Query("rawSections") rawSections: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * The width, height and reserved values go in the query, while body is sent unchanged as the
     * request body.
     */
    @POST("v1/social/imageURL/{uid}")
    suspend fun getImageUrl(
        @Query("width") width: Int,
        @Query("height") height: Int,
        @Query("reserved") reserved: String,
        @Body body: RequestBody,
    ): CallResult<StringFlapResult, ErrorResponse>

    @POST("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendLastEmailConfirmation(
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * Text values go in the form-encoded body while force stays in the query. Each mention link
     * adds a separate link field, and a null parentId is left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    suspend fun postReply(
        @Field("oid") socialId: String,
        @Field("text") text: String,
        @Field("link") mentionLinks: List<String>,
        @Field("parent") parentId: String?,
        @Query("force") wasForceUpload: Boolean,
    ): CallResult<CommentPostResult, ErrorResponse>

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    suspend fun removeReply(
        @Field("oid") oid: String,
        @Field("target") targetId: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * There is no {uid} segment here, and the caller passes userid itself. The interceptor
     * therefore leaves the path unchanged and adds no second userid.
     */
    @FormUrlEncoded
    @POST("v1/social/shareWithComment")
    suspend fun shareWithComment(
        @Field("text") text: String,
        @Field("oid") oid: String,
        @Field("target") target: String,
        @Field("url") url: String,
        @Query("service") service: String,
        @Query("userid") userId: String,
        @Query("magazineUserid") magazineUserId: String,
        @Query("link") links: List<String>,
    ): CallResult<StringFlapResult, ErrorResponse>

    /**
     * There is no {uid} segment, so the interceptor only appends the shared query values.
     */
    @GET("v1/content/flipus")
    suspend fun resolveFlipusUrl(
        @Query("url") flipUsUrl: String,
    ): CallResult<FlipusResult, ErrorResponse>

    @POST("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(
        @Query("rawSections") rawSections: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * Every entry of addSections becomes its own addSection form field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("addSection") addSections: List<String>,
    ): CallResult<BoardResult, ErrorResponse>

    /**
     * Although this is a POST, host is sent in the query and there is no request body.
     */
    @POST("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(
        @Query("host") host: String,
    ): CallResult<FlapResult, ErrorResponse>

    @POST("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(
        @Query("host") host: String,
    ): CallResult<FlapResult, ErrorResponse>
}
