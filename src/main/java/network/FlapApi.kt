package network

import ao.a0_2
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
import do_.c_2
import do_.o_2
import do_.t_2
import `in`.c0_2

/**
 * The {uid} in these paths is not filled by a method parameter. The interceptor puts the user id
 * there and adds lang, locale_cg, screensize, variant, app, userid, jobid and tuuid to the query.
 */
interface FlapApi {

    /**
     * The {uid} segment takes the caller's userid query value when present and the provider's user
     * id otherwise.
     */
    @do_.f_2("v1/curator/acceptContributorInvite/{uid}")
    suspend fun acceptContributorInvite(
        @t_2("target") target: String,
        @t_2("inviteToken") inviteToken: String,
    ): je.b_2<FlapResult, ErrorResponse>

    @do_.f_2("v1/social/activity/{uid}")
    suspend fun getActivity(
        @t_2("oid") itemIds: List<String>,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/block/{uid}")
    suspend fun blockUser(
        @t_2("serviceUserid") userId: List<String>,
        @t_2("service") service: String,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/bellnotifications/subscriptions/{uid}")
    suspend fun getBellSubscriptions(): je.b_2<FlapListResponse<Magazine>, ErrorResponse>

    @do_.f_2("v1/social/comment/{uid}")
    suspend fun getComment(
        @t_2("oid") itemId: String,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/comments/{uid}")
    suspend fun getComments(
        @t_2("oid") oids: List<String>,
        @t_2("limit") limit: Int,
        @t_2("pageKey") pageKey: String? = null,
        @t_2("parent") parent: String? = null,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/commentary/{uid}")
    suspend fun getCommentary(
        @t_2("oid") oids: List<String>,
        @t_2("global") global: Boolean,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/flagItem/{uid}")
    suspend fun flagItem(
        @t_2("oid") oid: String,
        @t_2("section") section: String,
        @t_2("url") url: String,
        @t_2("type") type: String,
        @t_2("commentid") commentId: String,
        @t_2("fuid") fuid: String,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/likes/{uid}")
    suspend fun getLikes(
        @t_2("oid") oids: List<String>,
    ): je.b_2<CommentaryResult, ErrorResponse>

    @do_.f_2("v1/social/reserveURL/{uid}")
    suspend fun reserveUrl(
    ): je.b_2<StringFlapResult, ErrorResponse>

    @do_.f_2("v1/social/shares/{uid}")
    suspend fun getShares(
        @t_2("oid") oids: List<String>,
    ): je.b_2<CommentaryResult, ErrorResponse>

    /**
     * categories and nostream are fixed in the path. The interceptor appends its own values after
     * them. This call returns a0_2 rather than the FlapResult/ErrorResponse pair used elsewhere.
     */
    @do_.f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    suspend fun searchSections(
        @t_2("q") query: String,
        @t_2("see_more") seeMore: String,
    ): a0_2<SearchResult>

    /**
     * Same path as updateBellStatus, which uses a different request annotation.
     */
    @do_.b_2("v1/bellnotifications/status/{uid}")
    suspend fun deleteBellStatus(
        @t_2("rawSections") rawSections: String,
    ): je.b_2<FlapResult, ErrorResponse>

    /**
     * Sends width, height and reserved in the query alongside a request body.
     */
    @o_2("v1/social/imageURL/{uid}")
    suspend fun getImageUrl(
        @t_2("width") width: Int,
        @t_2("height") height: Int,
        @t_2("reserved") reserved: String,
        @do_.a_2 body: c0_2,
    ): je.b_2<StringFlapResult, ErrorResponse>

    @o_2("v1/flipboard/resendLastEmailConfirmation/{uid}")
    suspend fun resendLastEmailConfirmation(
    ): je.b_2<FlapResult, ErrorResponse>

    @do_.e_2
    @o_2("v1/social/reply/{uid}")
    suspend fun postReply(
        @c_2("oid") targetId: String,
        @c_2("text") text: String,
        @c_2("link") links: List<String>,
        @c_2("parent") parentId: String,
        @t_2("force") force: Boolean,
    ): je.b_2<CommentPostResult, ErrorResponse>

    @do_.e_2
    @o_2("v1/social/replyRemove/{uid}")
    suspend fun removeReply(
        @c_2("oid") oid: String,
        @c_2("target") targetId: String,
    ): je.b_2<FlapResult, ErrorResponse>

    /**
     * This path has no {uid} segment. Because userid is passed explicitly, the interceptor keeps
     * it and does not add the provider's user id.
     */
    @do_.e_2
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
    ): je.b_2<StringFlapResult, ErrorResponse>

    /**
     * This path has no {uid} segment, so the user id goes only into the query values the
     * interceptor adds.
     */
    @do_.f_2("v1/content/flipus")
    suspend fun resolveFlipusUrl(
        @t_2("url") flipUsUrl: String,
    ): je.b_2<FlipusResult, ErrorResponse>

    @o_2("v1/bellnotifications/status/{uid}")
    suspend fun updateBellStatus(
        @t_2("rawSections") rawSections: String,
    ): je.b_2<FlapResult, ErrorResponse>

    @do_.e_2
    @o_2("v1/flipboard/createBoard/{uid}")
    suspend fun createBoard(
        @c_2("title") title: String,
        @c_2("description") description: String,
        @c_2("addSection") addSections: List<String>,
    ): je.b_2<BoardResult, ErrorResponse>

    /**
     * The host to check goes in the query, not the path.
     */
    @o_2("v1/social/verifyMastodonHost/{uid}")
    suspend fun verifyMastodonHost(
        @t_2("host") host: String,
    ): je.b_2<FlapResult, ErrorResponse>

    @o_2("v1/social/verifyPixelfedHost/{uid}")
    suspend fun verifyPixelfedHost(
        @t_2("host") host: String,
    ): je.b_2<FlapResult, ErrorResponse>
}
