/*
 * ViewModel behind a magazine form that either requests a new magazine through the client's
 * galleNex call or edits an existing one. Title, description, privacy and loading are held in
 * Compose state, so UI reading them recomposes on change. save() takes the edit path only when
 * both magazine and section are set beforehand, and the create path otherwise. Both paths raise
 * isLoading, update the current user's magazine list, report RESULT_OK with the magazine id to
 * resultLauncher, call onComplete, log usage events and clear isLoading in doFinally.
 */
package flipboard.galleNex

import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.runtime.mutableStateOf
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.lifecycle.ViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.submitMagazineEditEvent
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.messaging.NoOpConsumer
import util.RxUtils
import app.feed.item.SourceService
import app.startup.FlipboardUiUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function

/**
 * The three lambdas supply the signed-in user's name and avatar, so the view model reads no user
 * profile directly.
 */
class GalleNexViewModel(
    private val currentUserName: () -> String,
    private val getAvatarUrl: (String) -> String,
    private val getAvatarDrawable: (String, Int) -> Drawable
) : ViewModel() {

    /**
     * Computed once at construction and returned by getAvatarUrl() whenever no other user's
     * magazine is being edited.
     */
    private val defaultAvatarUrl =
        getAvatarUrl.invoke(SourceService.flipboard.name)

    /**
     * Empty text with the cursor at offset 0, which is the same value onCleared() restores.
     */
    private val titleValue = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val descriptionValue = mutableStateOf(TextFieldValue("", TextRange(0)))
    private val privateValue = mutableStateOf(false)
    private val loadingValue = mutableStateOf(false)

    var titleState: TextFieldValue
        get() = titleValue.value
        set(value) {
            titleValue.value = value
        }
    var descriptionState: TextFieldValue
        get() = descriptionValue.value
        set(value) {
            descriptionValue.value = value
        }
    var isPrivate: Boolean
        get() = privateValue.value
        set(value) {
            privateValue.value = value
        }
    /**
     * Plain field, not Compose state, read only when a created magazine arrives to decide whether
     * to add it as a favorite.
     */
    var isAddToHome = false

    var isLoading: Boolean
        get() = loadingValue.value
        set(value) {
            loadingValue.value = value
        }
    var referrer: String? = null
    var navSource: String? = null
    var usageData: UsageEvent.MethodEventData? = null
    var draft: String? = null
    var shareUrl: String? = null
    var magazine: Magazine? = null
    var section: Section? = null
    var resultLauncher: FlipboardActivity.ActivityResultListener? = null
    /**
     * Passed back unchanged to resultLauncher so the receiver can match the result to its request.
     */
    var requestCode = 0

    fun getAuthorDisplayName(showSuffix: Boolean = true): String {
        val mag = magazine
        // A magazine authored by someone else shows that author's name; a new magazine or one
        // owned by the current user shows the current user, e.g. "Ann (You)" when showSuffix is
        // true. A magazine with a null author has a null userid, which also enters the first
        // branch and yields "".
        return if (mag != null && mag.author?.userid != FlipboardManager.instance.currentUser.uid) {
            mag.author?.authorDisplayName ?: ""
        } else if (showSuffix) {
            "${currentUserName()} (You)"
        } else {
            currentUserName()
        }
    }

    fun getAvatarUrl(): String? {
        val mag = magazine
        if (mag != null && mag.author?.userid != FlipboardManager.instance.currentUser.uid) {
            // Can be null when the other author has no image.
            return mag.author?.authorImage?.smallestAvailableUrl
        }
        return defaultAvatarUrl
    }

    fun save(onComplete: (Magazine?, Throwable?) -> Unit) {
        val magazine = this.magazine
        val section = this.section

        // Having only one of section and magazine set falls through to creation.
        if (section != null && magazine != null) updateMagazine(section, magazine, onComplete)
        else
            galleNex(onComplete)
    }

    private fun galleNex(onComplete: (Magazine?, Throwable?) -> Unit) {
        // Cleared only in doFinally, so it stays true until the request succeeds or fails.
        isLoading = true

        val visibility = when {
            isPrivate -> MagazineVisibility.privateMagazine
            else -> MagazineVisibility.publicMagazine
        }

        val magazineObservable = FlipboardManager.instance.flapClient.client.galleNex(
            titleState.text,
            RxUtils.nullIfEmpty(descriptionState.text),
            visibility.key
        )

        RxUtils.observeOnMain(
            RxUtils.subscribeOnIo(magazineObservable)
                .map(MagazineExtractor)
                .flatMap { mag ->
                    val user = FlipboardManager.instance.currentUser
                    // The magazine is added to the user before the optional favorite step, so it
                    // is listed even if adding the favorite then fails.
                    user.addMagazine(mag)

                    // The favorite's result is mapped back to mag so the stream keeps emitting the
                    // Magazine; the Section's last argument marks private magazines.
                    if (isAddToHome) {
                        FavoritesManager.addFavorite(
                            Section(
                                mag.remoteid,
                                "magazine",
                                mag.title,
                                "flipboard",
                                null,
                                mag.magazineVisibility == MagazineVisibility.privateMagazine
                            ), "magazine_creation"
                        )
                            .map { mag }
                    } else {
                        Observable.just(mag)
                    }
                }
        )
            .doOnError { error ->
                onComplete(null, error)
                // Failure records status 0 and no description length, id or title, since no
                // magazine came back.
                submitMagazineVisibilityEvent(
                    visibility,
                    0,
                    referrer,
                    null
                )
            }
            .doOnNext { mag ->
                resultLauncher?.let {
                    // The create path also reports whether the magazine was added to home.
                    Intent().apply {
                        putExtra("magazine_id", mag.remoteid)
                        putExtra("add_to_home", isAddToHome)
                    }.let { intent ->
                        it.onActivityResult2(requestCode, Activity.RESULT_OK, intent)
                    }
                }
                // onComplete runs before the success usage event is submitted.
                onComplete(mag, null)
                submitMagazineVisibilityEvent(
                    visibility,
                    1,
                    referrer,
                    mag.description?.length,
                    FlipboardUiUtils.stripAuthPrefix(mag.remoteid),
                    mag.title
                )
            }
            .doFinally {
                isLoading = false
            }
            .subscribe(NoOpConsumer<Any>())
    }

    private fun updateMagazine(
        section: Section,
        magazine: Magazine,
        onComplete: (Magazine?, Throwable?) -> Unit
    ) {
        isLoading = true

        val currentTitle = titleState.text
        val currentDescription = descriptionState.text
        // Compared against the magazine's values before the request, because the success handler
        // overwrites them further down.
        val isTitleOrDescriptionChanged =
            currentTitle != magazine.title || currentDescription != magazine.description

        val visibility = when {
            isPrivate -> MagazineVisibility.privateMagazine
            else -> MagazineVisibility.publicMagazine
        }
        val isPrivateChanged = visibility != magazine.magazineVisibility

        // The contributors-can-invite setting is sent back as it is, so only title, description
        // and visibility can change here.
        val magazineObservable = FlipboardManager.instance.flapClient.client
            .editMagazineSettings(
                magazine.magazineTarget,
                visibility.key,
                currentTitle,
                currentDescription,
                magazine.magazineContributorsCanInviteOthers
            )

        // No extractor here: the response only carries a success flag, checked in doOnNext.
        RxUtils.observeOnMain(RxUtils.subscribeOnIo(magazineObservable))
            .doOnNext { flapBaseResponse ->
                if (flapBaseResponse.success) {
                    // The magazine object is mutated only after the server reports success, then
                    // swapped into the user's list.
                    magazine.title = currentTitle
                    magazine.description = currentDescription
                    magazine.magazineVisibility = visibility

                    FlipboardManager.instance.currentUser.replaceMagazine(magazine)

                    // Reloads the section so its feed shows the new settings.
                    FeedUpdater.refreshSection(section, true, false)
                    logEditUsage(
                        section,
                        1,
                        isTitleOrDescriptionChanged,
                        isPrivateChanged
                    )

                    val intent = Intent()
                    intent.putExtra("magazine_id", magazine.remoteid)
                    resultLauncher?.onActivityResult2(requestCode, Activity.RESULT_OK, intent)

                    onComplete(magazine, null)
                } else {
                    logEditUsage(
                        section,
                        0,
                        isTitleOrDescriptionChanged,
                        isPrivateChanged
                    )
                    // A response with success false reaches the caller as an error, like a
                    // transport failure.
                    onComplete(null, RuntimeException("Magazine Update Failed"))
                }
            }
            .doOnError { error ->
                logEditUsage(
                    section,
                    0,
                    isTitleOrDescriptionChanged,
                    isPrivateChanged
                )
                onComplete(null, error)
            }
            .doFinally {
                isLoading = false
            }
            .subscribe(NoOpConsumer<Any>())
    }

    /**
     * Sends up to two events for one save: one when title or description changed and one when
     * visibility changed, each with the same status. Toggling only privacy logs just edit_privacy;
     * changing nothing logs none.
     */
    private fun logEditUsage(
        section: Section,
        status: Int,
        isTitleOrDescriptionChanged: Boolean,
        isPrivateChanged: Boolean
    ) {
        if (isTitleOrDescriptionChanged) {
            submitMagazineEditEvent(
                section,
                UsageEvent.EventDataType.edit_title_description,
                usageData ?: UsageEvent.MethodEventData.unknown,
                referrer ?: "",
                status
            )
        }
        if (isPrivateChanged) {
            submitMagazineEditEvent(
                section,
                UsageEvent.EventDataType.edit_privacy,
                usageData ?: UsageEvent.MethodEventData.unknown,
                referrer ?: "",
                status
            )
        }
    }

    /**
     * Resets only the form fields; isLoading, magazine, section and the listener keep their
     * values.
     */
    override fun onCleared() {
        super.onCleared()
        titleState = TextFieldValue("", TextRange(0))
        descriptionState = TextFieldValue("", TextRange(0))
        isPrivate = false
    }

    /**
     * A response without a magazine throws here, which sends the create stream to its doOnError
     * path with a status-0 event.
     */
    object MagazineExtractor : Function<GalleNexResponse, Magazine> {
        override fun apply(response: GalleNexResponse): Magazine {
            return response.magazine ?: throw IllegalArgumentException("Server sent a null magazine")
        }
    }
}
