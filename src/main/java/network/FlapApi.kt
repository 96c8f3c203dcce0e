package network

import retrofit2.Response as a0_2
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
import retrofit2.http.Field as c_2
import retrofit2.http.POST as o_2
import retrofit2.http.Query as t_2
import okhttp3.RequestBody as c0_2

/**
 * The {uid} in these paths is not filled by a method parameter. The interceptor puts the user id
 * there and adds lang, locale_cg, screensize, variant, app, userid, jobid and tuuid to the query.
 */
interface FlapApi {

    /**
     * The {uid} segment takes the caller's userid query value when present and the provider's user
     * id otherwise.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptContributorInvite(
        @t_2("target") target: String,
        @t_2("inviteToken") inviteToken: String,
    ): CallResult<FlapResult, ErrorResponse>

    @GET("v1/social/activity/{uid}")
    suspend fun getActivity(
        @t_2("oid") itemIds: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/block/{uid}")
    suspend fun blockUser(
        @t_2("serviceUserid") userId: List<String>,
        @t_2("service") service: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getBellSubscriptions(): CallResult<FlapListResponse<Magazine>, ErrorResponse>

    @GET("v1/social/comment/{uid}")
    suspend fun getComment(
        @t_2("oid") socialId: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/comments/{uid}")
    suspend fun getComments(
        @t_2("oid") socialIds: List<String>,
        @t_2("limit") commentLimit: Int,
        @t_2("pageKey") commentsPageKey: String? = null,
        @t_2("parent") parent: String? = null,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @t_2("oid") socialIds: List<String>,
        @t_2("global") optimize: Boolean,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @t_2("oid") socialId: String,
        @t_2("section") itemId: String,
        @t_2("url") post: String,
        @t_2("type") type: String,
        @t_2("commentid") comment: String,
        @t_2("fuid") author: String,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/likes/{uid}")
    suspend fun getLikes(
        @t_2("oid") oids: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    @GET("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(
    ): CallResult<StringFlapResult, ErrorResponse>

    @GET("v1/social/shares/{uid}")
    suspend fun getShares(
        @t_2("oid") oids: List<String>,
    ): CallResult<CommentaryResult, ErrorResponse>

    /**
     * categories and nostream are fixed in the path. The interceptor appends its own values after
     * them. This call returns a0_2 rather than the FlapResult/ErrorResponse pair used elsewhere.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchSections(
        @t_2("q") query: String?,
        @t_2("see_more") seeMore: String,
    ): a0_2<SearchResult>

    /**
     * Same path as updateBellStatus, which uses a different request annotation.
     */
    @DELETE("v1/bellnotifications/status/{uid}")
    suspend fun deleteBellStatus(
        @t_2("rawSections") rawSections: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * Sends width, height and reserved in the query alongside a request body.
     */
    @o_2("v1/social/imageURL/{uid}")
    suspend fun getImageUrl(
        @t_2("width") width: Int,
        @t_2("height") height: Int,
        @t_2("reserved") reserved: String,
        @Body body: c0_2,
    ): CallResult<StringFlapResult, ErrorResponse>

    @o_2("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendLastEmailConfirmation(
    ): CallResult<FlapResult, ErrorResponse>

    @FormUrlEncoded
    @o_2("v1/social/reply/{uid}")
    suspend fun postReply(
        @c_2("oid") socialId: String,
        @c_2("text") text: String,
        @c_2("link") mentionLinks: List<String>,
        @c_2("parent") parentId: String?,
        @t_2("force") wasForceUpload: Boolean,
    ): CallResult<CommentPostResult, ErrorResponse>

    @FormUrlEncoded
    @o_2("v1/social/replyRemove/{uid}")
    suspend fun removeReply(
        @c_2("oid") oid: String,
        @c_2("target") targetId: String,
    ): CallResult<FlapResult, ErrorResponse>

    /**
     * This path has no {uid} segment. Because userid is passed explicitly, the interceptor keeps
     * it and does not add the provider's user id.
     */
    @FormUrlEncoded
    @o_2("v1/social/shareWithComment")
    suspend fun shareWithComment(
        @c_2("text") text: String,
        @c_2("oid") oid: String,
        @c_2("target") target: String,
        @c_2("url") url: String,
        @t_2("service") service: String,
        @t_2("userid") userId: String,
        @t_2("magazineUserid") magazineUserId: String,
        @t_2("link") links: List<String>,
    ): CallResult<StringFlapResult, ErrorResponse>

    /**
     * This path has no {uid} segment, so the user id goes only into the query values the
     * interceptor adds.
     */
    @GET("v1/content/flipus")
    suspend fun resolveFlipusUrl(
        @t_2("url") flipUsUrl: String,
    ): CallResult<FlipusResult, ErrorResponse>

    @o_2("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(
        @t_2("rawSections") rawSections: String,
    ): CallResult<FlapResult, ErrorResponse>

    @FormUrlEncoded
    @o_2("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @c_2("title") title: String,
        @c_2("description") description: String,
        @c_2("addSection") addSections: List<String>,
    ): CallResult<BoardResult, ErrorResponse>

    /**
     * The host to check goes in the query, not the path.
     */
    @o_2("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(
        @t_2("host") host: String,
    ): CallResult<FlapResult, ErrorResponse>

    @o_2("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(
        @t_2("host") host: String,
    ): CallResult<FlapResult, ErrorResponse>
}
