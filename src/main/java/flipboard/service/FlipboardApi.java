/*
 * Declares the backend HTTP requests as Retrofit method annotations, from which a generated proxy
 * builds each request. The annotation supplies the method, the path and any fixed query. Each
 * argument is then bound as a query parameter, form field, header, path segment, multipart part or
 * body. The interface holds no state; each call maps its arguments to one request, and the
 * declared return type selects how the reply is converted. ResponseBody returns the raw bytes and
 * Response exposes status and headers. Most paths contain a {uid} segment that no method here
 * binds with @Path, so it is never filled from these arguments.
 */
package flipboard.service;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import retrofit2.Call;
import retrofit2.Response;
import flipboard.galleNex.GalleNexResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Retrofit service for the API. Relative paths such as "v1/..." resolve against the base URL's
 * path, while paths starting with "/" replace it. Every method except getStaticFile returns Observable,
 * so the Retrofit instance must have a call adapter registered for that type; getStaticFile uses
 * Retrofit's built-in Call.
 */
public interface FlipboardApi {

    @Streaming
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> updateFeedPage(@Query("sections") String sections,
                                     @Query("limit") int limit,
                                     @Query(value = "pageKey", encoded = true) String pageKey,
                                     @Query("ngl") boolean ngl);


    /**
     * Uses the same streamed endpoint as updateFeedPage, but adds a request body and an options
     * map. The map entries join the query after ngl, in the map's iteration order, and each value
     * is stringified, so Integer 5 becomes "5". A null key or value in the map makes Retrofit
     * throw IllegalArgumentException while building the request.
     */
    @Streaming
    @POST("v1/users/updateFeed/{uid}")
    Observable<ResponseBody>
    updateFeedWithCovers(@Query("sections") String sections,
                         @Query("wasAutoRefresh") boolean wasAutoRefresh,
                         @Query("limit") int limit,
                         @Query("coverSections") String coverSections,
                         @Query("ngl") boolean ngl,
                         @QueryMap Map<String, Object> options, @Body RequestBody body);


    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email,
                                 @Field("realName") String realName,
                                 @Field("password") String password,
                                 @Field("image") String image,
                                 @Field("from") String from,
                                 @Header("SL-Token") String token);

    /**
     * The form carries only email and password. Either may be null, in which case it is left out
     * and the other is sent alone.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email,
                                @Field("password") String password);


    /**
     * The template's fixed query comes first and sections is appended after it, so "x" gives
     * ?nostream=1&flushCache=1&sections=x. The reply is converted into a FeedItemStream rather
     * than streamed raw, and the POST body is empty.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedNoStream(@Query("sections") String sections);

    /**
     * Three form fields; a null tokenType is omitted from the body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(
            @Field("service") String service,
            @Field("access_token") String token,
            @Field("tokenType") String tokenType);

    /**
     * The result is typed as FlapObjectResult<String>, so the converter reads the result value as
     * a string.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * The current password goes out under the form key "password", next to newPassword.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String currentPassword,
                                              @Field("newPassword") String newPassword);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardMagazines(@Query("boardId") String boardId,
                                             @Query("addMagazines") List<String> magazines,
                                             @Query("version") int version);

    /**
     * Adds and removes sections in one request, each list repeated per element. Either list can be
     * null or empty, leaving only the other edit.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse>
    updateBoardSections(@Query("boardId") String boardId,
                        @Query("addSection") List<String> sections,
                        @Query("removeSection") List<String> removeSections,
                        @Query("version") int version);

    /**
     * Single-value form of a removal: one removeSection parameter, or none if section is null.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeSectionFromBoard(@Query("boardId") String boardId,
                                               @Query("removeSection") String section,
                                               @Query("version") int version);

    /**
     * Sends one addExclusion value. If exclusionTopicId is null, the request carries only boardId
     * and version.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse>
    updateBoardExclusion(@Query("boardId") String boardId,
                         @Query("addExclusion") String exclusionTopicId,
                         @Query("version") int version);

    /**
     * Combines exclusion edits with a ranking value in one request. Each list repeats per element,
     * and a null ranking is omitted.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse>
    updateBoardExclusionsAndRanking(@Query("boardId") String boardId,
                                    @Query("addExclusion") List<String> addExclusions,
                                    @Query("removeExclusion") List<String> removeExclusions,
                                    @Query("ranking") String ranking,
                                    @Query("version") int version);

    /**
     * Sends one addSection value alongside boardId and the always-present version.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId,
                                              @Query("addSection") String section,
                                              @Query("version") int version);

    /**
     * Takes no arguments; the query is fixed as injectLocal=true.
     */
    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    /**
     * The form body holds only privateProfile, written as "true" or "false".
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfilePrivacy(@Field("privateProfile") boolean isPrivate);

    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> fetchFeedUpdate(@Query("sections") String sections);

    /**
     * revision is boxed, so null omits it: getUserState(null) sends only type=user, while 3
     * appends &revision=3.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    @Headers({"Content-Encoding: deflate",
            "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId,
                                @Query("revision") Integer revision,
                                @Body RequestBody userStateData);

    /**
     * Mixes placements: version goes in the URL query, while sectionId, title and imageURL go in
     * the form body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavoriteSection(
            @Query("version") int columnVersion,
            @Field("sectionId") String sectionId,
            @Field("title") String title,
            @Field("imageURL") String imageUrl);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(
            @Query("version") int carouselFavoritesVersion,
            @Field("sections") List<String> sections);


    /**
     * The result type is the raw FlapObjectResult with no type argument, so its payload stays
     * untyped.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(
            @Query("version") int carouselFavoritesVersion,
            @Field("sections") List<String> sections);

    /**
     * Both indices are ints and are always sent; moving 0 to 2 gives fromIndex=0&toIndex=2 in the
     * body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(
            @Query("version") int columnVersion,
            @Field("fromIndex") int fromIndex,
            @Field("toIndex") int toIndex);

    /**
     * No uid segment in this path.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * The varargs array repeats edu_id per element and skips null elements, so ("a","b") gives
     * ?edu_id=a&edu_id=b. Called with no ids, it sends the same request as getEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersByIds(@Query("edu_id") String... ids);

    /**
     * Single ownerid query parameter.
     */
    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembersByOwner(@Query("ownerid") String ownerUserId);

    /**
     * The third argument goes out as pageKey, and a null value omits it.
     */
    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse>
    getCommunityMembersPage(@Query("target") String target, @Query("limit") int limit,
                            @Query("pageKey") String userId);

    /**
     * filter=experts is fixed in the template; target, limit and pageKey are appended after it.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse>
    getCommunityExperts(@Query("target") String target, @Query("limit") int limit,
                        @Query("pageKey") String pageKey);

    /**
     * Joining is a GET, and the argument is sent under the key target.
     */
    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String service);

    /**
     * Mirrors joinCommunity on the unjoin path, with the same target parameter.
     */
    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String service);

    /**
     * POST with an empty body. The reply is declared as Object, so it is not mapped to any model
     * class.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    /**
     * Uses a literal 0 where other paths have {uid}. Email and token travel in the query of an
     * otherwise empty POST.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email,
                                     @Query("token") String magicToken);

    /**
     * Has no uid segment; the email goes in the query of an empty-bodied POST.
     */
    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * Same four form fields as connectWithSsoToken, but posted to the login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                                    @Field("access_token") String token,
                                    @Field("tokenType") String tokenType,
                                    @Field("api_server_url") String url);

    /**
     * Same form as loginWithSsoToken, but posted to the connect path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service,
                                      @Field("access_token") String token,
                                      @Field("tokenType") String tokenType,
                                      @Field("api_server_url") String url);

    /**
     * FieldMap entries are written first, then password and loginService, so {"username":"a"}
     * gives username=a&password=…&loginService=…. A null key or value in the map throws
     * IllegalArgumentException. Nothing stops the map from also holding a password key, which
     * would produce two password fields.
     */
    @FormUrlEncoded
    @POST("v1/users/xauthLogin/{uid}")
    Observable<UserInfo> loginWithXauth(@FieldMap Map<String, String> parameters,
                                 @Field("password") String password,
                                 @Field("loginService") String service);

    /**
     * encoded=true keeps slashes in the substituted path. "v1/users/xauthLogin" yields the path
     * v1/users/xauthLogin/{uid}; without it, "/" would become %2F. The value must already be
     * URL-encoded. Substitution happens before resolving against the base URL, so a leading "/" in
     * authEndpoint replaces the base path.
     */
    @FormUrlEncoded
    @POST("{authEndpoint}/{uid}")
    Observable<UserInfo> loginWithAuthEndpoint(@Path(value = "authEndpoint", encoded = true) String authEndpoint,
                                        @FieldMap Map<String, String> parameters,
                                        @Field("password") String password);

    /**
     * Each null conditional header is skipped, so passing both as null makes an unconditional GET.
     * The Response wrapper exposes the status and headers, which lets a 304 be told apart from a
     * fresh body. fileName is not encoded=true, so "/" in it becomes %2F, and a null fileName
     * throws. Options are percent-encoded, and null map entries throw.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String format, @QueryMap(encoded = false) Map<String, Object> options);

    /**
     * The file and premium=1 are fixed, and the JSON is converted into ConfigContentGuide.
     */
    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getPremiumContentGuide();

    /**
     * Builds the same request as getStaticFileWithHeaders without options, but returns a plain
     * Call. Nothing is sent until execute() or enqueue(), and a Call runs only once; clone() is
     * needed to retry.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String format);

    /**
     * Builds the same request as updateBoard below: removeSection and addExclusion each repeat per
     * element, and version is always present.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSections(@Query("boardId") String boardId,
                                                  @Query("removeSection") List<String> removeSections,
                                                  @Query("addExclusion") List<String> addExclusions,
                                                  @Query("version") int version);

    /**
     * A null title or description is omitted, so one can be changed without the other.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId,
                                           @Query("title") String title,
                                           @Query("description") String description,
                                           @Query("version") int version);

    /**
     * boardId repeats once per id. An empty list sends the request with no boardId at all.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    /**
     * Sends everything in the query via GET, whereas createBoard posts a form to the same path.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardWithTopic(@Query("title") String title,
                                             @Query("rootTopic") String topicId,
                                             @Query("addSection") List<String> addSections);

    /**
     * The addSection list repeats per element inside the form body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title,
                                    @Field("description") String description,
                                    @Field("addSection") List<String> addSections);

    /**
     * No arguments; the path alone identifies the request.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    /**
     * All ids travel as one boardIds value, unlike the repeated boardId of deleteBoards.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String boardIds);

    /**
     * No arguments.
     */
    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    /**
     * The email argument goes out under the form key "username". A null forgetCurrentAccount is
     * omitted. The overload below sends email and username separately.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String email,
                        @Field("password") String password,
                        @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * The fixed states=user&refreshFlipboard=true come first, then revisions, which is an int and
     * always appended.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revision);

    /**
     * Single topicId query parameter.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

    /**
     * Single section query parameter.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    /**
     * The RequestBody is posted as is, with its own content type; type=Avatar is fixed in the URL.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody requestBody);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> sectionIdsToDismiss);

    /**
     * Same endpoint as optOutCarouselFavorites, but the ids go under addSections.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselSections(@Field("addSections") Iterable<String> sectionIdsToDismiss);

    /**
     * Both parameters are primitives, so version and localTime are always present.
     */
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int carouselFavoritesVersion, @Query("localTime") long localTimeMillis);

    /**
     * A GET with the item id as oid.
     */
    @GET("v1/social/share/{uid}")
    Observable<FlapObjectResult<Object>> share(@Query("oid") String itemId);

    /**
     * The reply id is sent under the form key target, next to oid.
     */
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String itemId,
                                                           @Field("target") String replyId);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>>
    uploadAdReport(
            @Url String url,
            @Header("Cookie") Set<String> cookies,
            @Part("screenshot.jpg") RequestBody screenshot,
            @Part("ad.json") RequestBody report,
            @Part("metadata.json") RequestBody metadata);

    /**
     * The body is a model object, so the registered converter serializes it. needsSignedUrl is a
     * primitive and always goes out as "true" or "false".
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse>
    flagAd(@Query("queryId") String queryId,
           @Query("section") String section,
           @Query("type") String type,
           @Query("needsSignedUrl") boolean needsSignedUrl,
           @Body AdReportingBodyFlapWrapper reportBody);

    /**
     * type=reportUser is fixed; fuid and section are appended.
     */
    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid,
                                          @Query("section") String partnerId);

    /**
     * Shares its path with flagItem and flagSection; null values are omitted.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String itemId,
                                                @Query("section") String section,
                                                @Query("url") String url,
                                                @Query("type") String type);

    /**
     * Null commentid and fuid are dropped. With both null, the request matches flagItemWithType.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String itemId,
                                        @Query("section") String section,
                                        @Query("url") String urlForFeedback,
                                        @Query("type") String type,
                                        @Query("commentid") String commentId,
                                        @Query("fuid") String fuid);

    /**
     * Sends only section and type, with no item id.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSection(@Query("section") String section,
                                           @Query("type") String type);

    /**
     * ts and undo are primitives and always sent; undo=true goes out as "true".
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> updateNegativePreference(@Query("type") String type,
                                                   @Query("entity") String entity,
                                                   @Query("context") String context,
                                                   @Query("ts") long timestamp,
                                                   @Query("undo") boolean undo);

    /**
     * serviceUserid repeats per id, while usernames arrive already joined into a single value.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUser(
            @Query("serviceUserid") List<String> userId,
            @Query("service") String service,
            @Query("username") String commaSeparatedUsernames);

    /**
     * Mirrors followUser with the same parameter shapes on the unfollow path.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUser(
            @Query("serviceUserid") List<String> ids,
            @Query("service") String serviceType,
            @Query("username") String commaSeparatedUsernames);

    /**
     * service=flipboard is fixed; a null pageKey is omitted.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(
            @Query("serviceUserid") String serviceUserId,
            @Query("pageKey") String pageKey);

    /**
     * serviceUserid repeats per id to block.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(
            @Query("serviceUserid") List<String> idsToBlock,
            @Query("service") String serviceType);

    /**
     * serviceUserid repeats per id to unblock.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(
            @Query("serviceUserid") List<String> idsToUnblock,
            @Query("service") String serviceType);

    /**
     * Single service parameter.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String serviceName);

    /**
     * The key event_data.rootTopic is sent literally, dot included. Null fields are left out of
     * the form.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId,
                                               @Field("title") String title,
                                               @Field("imageURL") String imageUrl,
                                               @Field("createAction") String createAction,
                                               @Field("event_data.rootTopic") String rootTopic);

    /**
     * A POST form with the single service field.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(
            @Field("service") String serviceString
    );

    /**
     * A null pageKey is omitted.
     */
    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getThanksLists(@Query("pageKey") String pageKey);

    /**
     * pageKey=local is fixed in the template. The doubles are written with Double.toString, so
     * 40.5 becomes "40.5".
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(
            @Query("lat") double lat,
            @Query("lon") double lon
    );

    /**
     * The argument is sent under the key oid.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult<FeedItem>>
    getComments(@Query("oid") String pageKey);

    /**
     * oid repeats once per id.
     */
    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult<FeedItem>> getActivity(@Query("oid") List<String> ids);

    /**
     * oid repeats per id, and global is always sent.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult<FeedItem>> getCommentary(
            @Query("oid") List<String> ids,
            @Query("global") boolean global
    );

    /**
     * force goes in the URL query while the other values go in the form body. Each mention becomes
     * its own link field through Retrofit's string conversion, which falls back to toString(). A
     * null parent is omitted.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>>
    postReply(@Field("oid") String itemId,
              @Field("text") String commentText,
              @Field("link") List<MentionLink> mentions,
              @Field("parent") String parentId,
              @Query("force") boolean force);

    /**
     * target and link each repeat per list element. Null single fields are dropped.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>>
    compose(@Field("message") String message,
            @Field("service") String service,
            @Field("url") String url,
            @Field("sectionid") String sectionId,
            @Field("target") List<String> targets,
            @Field("link") List<MentionLink> mentions);

    /**
     * vote is sent as a plain string next to oid.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(
            @Query("oid") String itemId,
            @Query("vote") String vote
    );

    /**
     * Single url form field.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String urlToLengthen);

    /**
     * No arguments.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * The image is posted raw, with width, height and reserved in the query.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> getSocialImageUrl(
            @Query("width") int width,
            @Query("height") int height,
            @Query("reserved") String url,
            @Body RequestBody image
    );

    /**
     * POST with an empty body; oid travels in the query.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(
            @Query("oid") String itemId
    );

    /**
     * Mirrors likeItem on the unlike path.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(
            @Query("oid") String itemId
    );

    /**
     * Single registrationId query parameter.
     */
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(
            @Query("registrationId") String registrationId);

    /**
     * The owner value is sent as userid, next to registrationId.
     */
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(
            @Query("userid") String ownerString,
            @Query("registrationId") String registrationId);

    /**
     * Single ownerid query parameter.
     */
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String userId);

    /**
     * Single contributorid query parameter.
     */
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userId);

    /**
     * Three form fields; the third argument is sent as magazineVisibility.
     */
    @FormUrlEncoded
    @POST("v1/curator/galleNex/{uid}")
    Observable<GalleNexResponse> galleNex(
            @Field("title") String title,
            @Field("description") String description,
            @Field("magazineVisibility") String magazineFeatureFlag);

    /**
     * Two form fields, moveId and anchorId.
     */
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfter(
            @Field("moveId") String moveId,
            @Field("anchorId") String anchorId
    );

    /**
     * Single sectionid query parameter.
     */
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    /**
     * The template's four key parameters come first, then target, then the value parameters in
     * argument order. This gives
     * ?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers&target=…&value=v&value=t&value=d&value=true.
     * A null value is dropped, which shifts the later values one position against the keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazineSettings(
            @Query("target") String magazineSectionId,
            @Query("value") String newVisibilityStatus,
            @Query("value") String magazineTitle,
            @Query("value") String magazineDescription,
            @Query("value") boolean value
    );

    /**
     * The key is fixed in the template; a single value follows target.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
    Observable<FlipboardBaseResponse> setMagazinePinnedItem(
            @Query("target") String sectionId,
            @Query("value") String flipboardURI
    );

    /**
     * Has the same form fields as shortenUrlMultipleLinks, but a different path and reply type.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(
            @Field("url") String urlString,
            @Field("oid") String itemId
    );

    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsSimple(@Query("q") String query);

    /**
     * categories=medium2 is fixed, and the raw body is still fully buffered. A null see_more is
     * omitted.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query,
                                           @Query("see_more") String seeMoreURL);

    /**
     * The template adds nostream=true and the reply is parsed into SearchResultStream. A null
     * count is omitted.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream>
    searchSectionsAggregated(@Query("q") String query,
                             @Query("aggregate_result_count") Integer aggregateResultCount);

    /**
     * Same template as searchSectionsAggregated, but takes see_more instead of a count.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream>
    searchSectionsMedium2(@Query("q") String query,
                          @Query("see_more") String seeMoreURL);

    /**
     * Null strings are left out of the form, so a call carries only the details it sets.
     * generateUsername is a primitive and always sent.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateProfileDetails(@Field("realName") String realName,
                                       @Field("image") String imageURL,
                                       @Field("description") String description,
                                       @Field("username") String username,
                                       @Field("generateUsername") boolean updateUsername);

    /**
     * Single username query parameter.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    /**
     * Single email query parameter.
     */
    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Shares its path with removeBookmark; here the POST sends oid and userid as form fields.
     */
    @FormUrlEncoded
    @POST("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String itemId,
                                              @Field("userid") String userIdForBookmarks);

    /**
     * The same path as addBookmark, but a DELETE with both values in the query.
     */
    @DELETE("v1/social/bookmark/{uid}")
    Observable<FlapObjectResult<Object>> removeBookmark(@Query("oid") String itemId,
                                                 @Query("userid") String userIdForBookmarks);
    /**
     * Password login with the account name sent both ways; null fields are left out of the form.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("email") String email,
                        @Field("username") String username,
                        @Field("password") String password,
                        @Field("forgetCurrentAccount") Boolean forgetCurrentAccount,
                        @Field("loginService") String service,
                        @Field("smartLockIdToken") String smartLockIdToken);

    /**
     * Same four form fields as createAccountWithService, posted to the login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithService/{uid}")
    Observable<UserInfo> loginWithService(@Field("service") String service,
                                   @Field("access_token") String token,
                                   @Field("firstName") String firstName,
                                   @Field("lastName") String lastName);

    /**
     * Identical form to loginWithService, but posted to the account-creation path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/createAccountWithService/{uid}")
    Observable<UserInfo> createAccountWithService(@Field("service") String service,
                                           @Field("access_token") String token,
                                           @Field("firstName") String firstName,
                                           @Field("lastName") String lastName);

    /**
     * A null createAccount leaves the field out, so only sign-ups carry it.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithEmail/{uid}")
    Observable<UserInfo> loginWithEmail(@Field("email") String email,
                                 @Field("password") String password,
                                 @Field("createAccount") Boolean createAccount);
    /** Short links of an article: its direct link and its Flipboard preview link. */
    @FormUrlEncoded
    @POST("v1/social/shortenURLMultipleLinks/{uid}")
    Observable<flipboard.model.flapresponse.ShortenURLMultipleLinkResponse> shortenUrlMultipleLinks(
            @Field("url") String urlString,
            @Field("oid") String itemId
    );

    /** Removes sections from a board and excludes topics from it, in one request at the given version. */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId,
                                    @Query("removeSection") List<String> removeSections,
                                    @Query("addExclusion") List<String> addExclusions,
                                    @Query("version") int version);

    /** Mutes (blocks) users of a third-party service by their ids on that service. */
    @GET("v1/social/block/{uid}")
    Observable<FlipboardBaseResponse> muteUsers(@Query("serviceUserid") List<String> serviceUserIds,
                                         @Query("service") String service,
                                         @Query("section") String sectionId);
    /** The For You recommendations (nostream): a group item of recommended topics and one of magazines. */
    @GET("v1/flipboard/forYouRecommendations/{uid}?nostream=true")
    Observable<FeedItemStream> getForYouRecommendations(@Query("topicCount") int topicCount,
                                                      @Query("magazineCount") int magazineCount);
}
