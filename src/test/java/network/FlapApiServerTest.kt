/*
 * Runs the app's FlapApi against a local FlapServer through FlapServerFixture and checks that what
 * one call writes, another reads back. Before each test a fresh fixture starts and one user signs
 * up. Typed api calls exercise the client, while raw HTTP calls seed items, create magazines and
 * read feeds. Comments are posted, listed and removed, an item is flipped into a magazine, and
 * user state is stored under revision checks.
 */
package network

import app.net.CallResult
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.StringFlapResult
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.zip.Deflater

/**
 * Round trips through FlapApi, built as the app builds it (FlapNetworkModule and its
 * interceptor), against the local Flap stand-in: what the client posts is what it reads back.
 */
class FlapApiServerTest {
    private lateinit var fixture: FlapServerFixture
    private val server get() = fixture.server
    /**
     * The user signed up before each test; the api helper builds clients that act as this user.
     */
    private lateinit var uid: String

    @Before
    fun startServer() {
        fixture = FlapServerFixture()
        uid = signUp("reader@example.com", "Ada Reader")
    }

    @After
    fun stopServer() {
        fixture.stop()
    }

    private fun call(request: Request): JsonObject = fixture.call(request)

    private fun post(path: String, form: Map<String, String>): JsonObject = fixture.post(path, form)

    private fun signUp(email: String, name: String): String {
        val info = post("/v1/flipboard/connect/0", mapOf("email" to email, "realName" to name, "password" to "pw123456"))
        // Passing info.toString() as the message shows the server's whole answer if sign-up fails.
        assertTrue(info.toString(), info["success"].asBoolean)
        return info["userid"].asString
    }

    /**
     * Builds a new FlapApi for the given user id, so one test can act as more than one user.
     */
    private fun api(userId: String): FlapApi = fixture.api(fixture.userInfo(userId))

    private fun <S : Any> body(result: CallResult<S, *>): S {
        assertTrue(result.toString(), result is CallResult.Success)
        return (result as CallResult.Success).body!!
    }

    /** Seeds a topic with one item through the admin call; answers the item's id. */
    private fun seedItem(): String {
        val items = """[{"title":"Tides explained","sourceURL":"https://news.example/tides","type":"post"}]"""
        // "%252F" decodes once as a query value to "%2F", the same section id that the fixture's
        // seedItem reaches by URL-encoding.
        val answer = call(Request.Builder()
            .url(server.baseUrl() + "/test/sections?id=flipboard/topic%252Fscience")
            .post(items.toRequestBody("application/json".toMediaType())).build())
        return answer["ids"].asJsonArray[0].asString
    }

    @Test
    fun postedCommentIsReadBackAndCanBeRemoved() = runBlocking {
        val api = api(uid)
        val oid = seedItem()

        val posted: CommentPostResult = body(api.postReply(oid, "Well put", emptyList(), null, false))
        assertTrue(posted.isSuccess)
        val commentId = posted.commentId!!

        val commentary: CommentaryResult = body(api.getCommentary(listOf(oid), false))
        val entry = commentary.items!!.single()
        assertEquals(1, entry.commentCount)
        val comment = entry.commentary!!.single()!!
        assertEquals(commentId, comment.id)
        assertEquals("Well put", comment.text)
        assertEquals(uid, comment.userid)
        assertEquals("Ada Reader", comment.authorDisplayName)
        assertTrue(comment.canDelete)

        // Another user may not remove it; its author may.
        val other = api(signUp("other@example.com", "Bo Other"))
        // Removal by another user must fail, and the author's later successful removal shows the
        // comment was still there.
        assertFalse(body(other.removeReply(oid, commentId)).isSuccess)
        // searchSections answers a Response rather than a CallResult, so its body is read
        // directly.
        val people = api.searchSections("bo", "profile").body()!!.stream!!.single()
        assertEquals("Bo Other", people.searchResultItems!!.single().displayName)
        assertTrue(body(api.removeReply(oid, commentId)).isSuccess)
        assertEquals(0, body(api.getComments(listOf(oid), 10)).items!!.single().commentCount)
    }

    @Test
    fun flipPutsTheItemIntoTheMagazineFeed() = runBlocking {
        val api = api(uid)
        val oid = seedItem()
        // Made through a raw form post; its answer gives both the target used for the flip and the
        // remote id used to read the feed.
        val created = post("/v1/curator/createMagazine/$uid", mapOf("title" to "Ocean reads", "magazineVisibility" to "publicMagazine"))
        val magazine = created["magazine"].asJsonObject
        val target = magazine["magazineTarget"].asString

        val flipped: StringFlapResult = body(api.shareWithComment("Worth a read", oid, target,
            "https://news.example/tides", "flipboard", uid, uid, emptyList()))
        assertTrue(flipped.isSuccess)

        val feed = call(Request.Builder().url(server.baseUrl() + "/v1/users/updateFeed/$uid?nostream=1&sections=" +
            java.net.URLEncoder.encode(magazine["remoteid"].asString, "UTF-8")).post(FormBody.Builder().build()).build())
        // Metadata entries are dropped so that single() sees only the flipped item.
        val stream = feed["stream"].asJsonArray.map { it.asJsonObject }.filter { it["type"].asString != "metadata" }
        val item = stream.single()
        assertEquals(flipped.result, item["id"].asString)
        assertEquals("Tides explained", item["title"].asString)
        assertEquals("https://news.example/tides", item["sourceURL"].asString)
        assertEquals("Worth a read", item["referredByItems"].asJsonArray[0].asJsonObject["text"].asString)

        val shares = body(api.getShares(listOf(oid))).items!!.single().commentary!!
        assertEquals("Worth a read", shares.single()!!.text)

        // Only the magazine's owner and contributors can flip into it.
        val otherId = signUp("other@example.com", "Bo Other")
        val other = api(otherId)
        // A user who neither owns nor contributes to the magazine is refused.
        assertFalse(body(other.shareWithComment("", oid, target, "https://news.example/tides", "flipboard", otherId, uid, emptyList())).isSuccess)
    }

    @Test
    fun userStatePutNeedsTheLatestRevision() {
        // Sends the state as the form field "data", deflate-compressed and labelled with
        // Content-Encoding: deflate, so the server must inflate the body before it can read the
        // form.
        fun put(revision: Int, json: String): JsonObject {
            val deflater = Deflater()
            deflater.setInput(("data=" + java.net.URLEncoder.encode(json, "UTF-8")).toByteArray())
            deflater.finish()
            // One deflate call writes at most 4096 bytes, which is enough for these short
            // payloads; copyOf(n) sends only the bytes written.
            val out = ByteArray(4096)
            val n = deflater.deflate(out)
            val request = Request.Builder()
                .url(server.baseUrl() + "/v1/social/putState/$uid?type=user&revision=$revision")
                .header("Content-Encoding", "deflate")
                .post(out.copyOf(n).toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType()))
                .build()
            return call(request)
        }
        // Revision -1 writes the first state, which the server numbers 1.
        val first = put(-1, """{"state":{"data":{"tocSections":[{"remoteid":"flipboard/topic%2Fscience"}]}}}""")
        assertEquals(1, first["revision"].asInt)
        // A put with the current revision 1 succeeds and moves it to 2; repeating it with the now
        // stale revision 1 is refused.
        assertEquals(2, put(1, """{"state":{"data":{"tocSections":[]}}}""")["revision"].asInt)
        assertFalse(put(1, """{"state":{"data":{}}}""")["success"].asBoolean)

        // The stored state keeps revision 2 and the empty tocSections from the second put, so the
        // refused put changed nothing.
        val state = call(Request.Builder().url(server.baseUrl() + "/v1/social/getState/$uid?type=user").build())
        assertEquals(2, state["state"].asJsonObject["revision"].asInt)
        assertEquals(0, state["state"].asJsonObject["data"].asJsonObject["tocSections"].asJsonArray.size())
    }
}
