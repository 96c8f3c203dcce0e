/*
 * Checks that mention search suggests only the users who match the typed query. Three accounts are
 * signed up, and the view model is initialized with "flipboard". The query is then typed one key
 * at a time, and the test polls getMentions until its first value is exactly Nadia Park.
 */
package com.flipboard.mentions

import android.app.Application
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.mentions.MentionsRepositoryFactory
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import network.FlapServerFixture
import network.idleMainUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MentionsViewModelTest {
    private val flap = FlapServerFixture()

    @After
    fun stop() = flap.stop()

    @Test
    fun typingAQuerySuggestsMatchingPeople() {
        val uid = flap.signUp("reader@example.com", "Ada Reader")
        flap.signUp("nadia@example.com", "Nadia Park")
        flap.signUp("bo@example.com", "Bo Nolan")
        val viewModel = MentionsViewModel(MentionsRepositoryFactory.create(flap.api(flap.userInfo(uid))))
        viewModel.initialize("flipboard")

        // Typed a key at a time, as the text field reports it; each key's search settles first.
        for (typed in listOf("@", "@n", "@na")) {
            viewModel.onMentionInputTextUpdated(TextFieldValue(typed, TextRange(typed.length)))
            // The condition is always false, so this call only returns once its limit of 300 runs
            // out.
            idleMainUntil(300) { false }
        }

        var names = emptyList<String>()
        idleMainUntil {
            // Each poll reads the first value getMentions gives at that moment. Bo Nolan matches
            // "@n" but not "@na", so his name must disappear from the suggestions before the loop
            // ends.
            names = runBlocking { viewModel.getMentions().first() }.map { it.name }
            names == listOf("Nadia Park")
        }
        assertEquals(listOf("Nadia Park"), names)
    }
}
