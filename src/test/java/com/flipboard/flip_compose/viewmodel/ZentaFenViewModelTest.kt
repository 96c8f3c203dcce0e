/*
 * Runs one flip from start to end against a FlapServerFixture. It signs up a user, seeds an item,
 * creates a magazine through the fixture's createMagazine endpoint and builds the Magazine model
 * from the response's remoteid and magazineTarget. It then drives ZentaFenViewModel through
 * zentaFen and submitFlip and reads the magazine's feed on the server. The order matters:
 * submitFlip is called only after statusFlow has reached FlipRequests.Success. Both view model
 * callbacks feed plain flags that the test polls with idleMainUntil.
 */
package com.flipboard.flip_compose.viewmodel

import android.app.Application
import app.feed.item.MentionTracker
import app.flip.FlipRequests
import app.reporting.ExceptionReporter
import com.flipboard.data.models.Magazine
import flipcompose.FlippingPage
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import user.UserRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZentaFenViewModelTest {
    private val flap = FlapServerFixture()

    @After
    fun stop() = flap.stop()

    @Test
    fun submittedFlipLandsInTheMagazine() {
        val uid = flap.signUp("reader@example.com", "Ada Reader")
        flap.seedItem("Tides explained", "https://news.example/tides")
        val created = flap.post("/v1/curator/createMagazine/$uid", mapOf("title" to "Ocean reads"))["magazine"].asJsonObject
        val magazine = Magazine("Ocean reads", created["remoteid"].asString, target = created["magazineTarget"].asString, userId = uid)

        val context = RuntimeEnvironment.getApplication()
        // The current user id is set before the repository is handed to the view model, which
        // receives the same repository in two argument positions.
        val users = UserRepository(context, context.getSharedPreferences("user", 0)).apply { setCurrentUserId(uid) }
        val viewModel = ZentaFenViewModel(flap.api(users), FlippingPage(), { "Ada Reader" }, { null }, users, { true }, users,
            object : ExceptionReporter {
                override fun reportException(throwable: Throwable, code: String) = throw AssertionError(code, throwable)
            })
        // urlText and the selected magazine are set before zentaFen starts the request.
        viewModel.urlText = "flipboard"
        viewModel.selectMagazineId(magazine.id)
        viewModel.zentaFen("https://news.example/tides", "Tides explained", "How the moon pulls", null, null, null, null,
            "post", null, null, "flipboard", 0L)
        // Waits until the status flow holds FlipRequests.Success, so the flip request has
        // succeeded before anything is submitted.
        idleMainUntil { viewModel.statusFlow.value is FlipRequests.Success }

        var done = false
        var error: Throwable? = null
        // The callback receives an error, or null on success. It sets done in either case, so the
        // wait below ends even on failure, and the assertion on error then catches the failure.
        viewModel.submitFlip(magazine, MentionTracker("Worth a read"), listOf(magazine), emptyList()) { done = true; error = it }
        idleMainUntil { done }

        assertTrue(done)
        assertNull(error)
        // single() throws unless the feed holds exactly one item, so the flip must add the item
        // once.
        val item = flap.feed(uid, magazine.id).single()
        assertEquals("Tides explained", item["title"].asString)
        // The caption given through MentionTracker is expected as the text of the first
        // referredByItems entry.
        assertEquals("Worth a read", item["referredByItems"].asJsonArray[0].asJsonObject["text"].asString)
    }
}
