/*
 * Holds the state shown for one magazine section and the actions a user can take on it. setSection
 * fills the flows from a Section on the view model scope: title, image, description, ownership and
 * follow flags, contributors and the notification switch. It then derives the section and magazine
 * actions from those values. refreshMagazine reloads title, image, description and contributors
 * from MagazineRepository by the stored magazine target, so it does nothing until setSection has
 * set that target. Removing a contributor, editing and accepting an invite all end by calling
 * refreshMagazine, and a top-level function builds the confirm dialog that deletes a magazine.
 */
package flipboard.gui

import android.content.Context
import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import flipboard.gui.board.submitMagazineEditEvent
import res.StringIds
import util.format
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import coremagazine.CoreMagazineRepository
import app.gallenex.GalleNexDialog
import flipboard.activities.FlipboardActivity
import app.startup.MagazineActions
import flipboard.gui.section.acceptInviteById
import flipboard.model.Author
import flipboard.model.invalidInvite
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import invites.InviteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import magazines.MagazineRepository
import ui.CommentaryConverter

class MagazineInfoViewModel(
    val magazineRepository: MagazineRepository,
    private val coreMagazineRepository: CoreMagazineRepository,
    val openSectionLink: (Context, ValidSectionLink, String) -> Unit,
) : ViewModel() {

    /**
     * Null until setSection resolves it; while it is null, refreshMagazine and updateSectionTarget
     * return without doing anything.
     */
    val magazineTarget = MutableStateFlow<String?>(null)
    /**
     * Section remote id with an "auth/" prefix, set by setSection and used to look up invites and
     * the notification setting.
     */
    val sectionKey = mutableStateOf<String?>(null)
    val sectionTitle = MutableStateFlow("")
    val imageUrl = MutableStateFlow<String?>(null)
    val description = MutableStateFlow("")

    val isFollowing = MutableStateFlow(false)
    val isOwner = MutableStateFlow(false)
    val canFollow = MutableStateFlow(false)

    val hasSelectedCommentary = MutableStateFlow(false)

    val commentaries = MutableStateFlow<List<Commentary>>(emptyList())

    /**
     * The entry in commentaries whose userId equals the current user's uid, or null if there is
     * none.
     */
    val selectedCommentary = MutableStateFlow<Commentary?>(null)

    val author = MutableStateFlow<Author?>(null)

    val sectionAction = MutableStateFlow(SectionAction.None)
    val magazineAction = MutableStateFlow(MagazineAction.None)

    val commentaryState = mutableStateOf<Commentary?>(null)

    /**
     * Compose state changed only through setOwnerFlag; setSection writes to the separate isOwner
     * flow instead.
     */
    private val ownerFlag = mutableStateOf(false)

    private val followedFlag = mutableStateOf(false)

    val notificationsEnabled = mutableStateOf(false)

    val isFollowedFlag: Boolean get() = followedFlag.value

    val isOwnerFlag: Boolean get() = ownerFlag.value

    fun setFollowedFlag(value: Boolean) {
        followedFlag.value = value
    }

    fun setOwnerFlag(value: Boolean) {
        ownerFlag.value = value
    }

    enum class SectionAction {
        Follow,
        Unfollow,
        Owner,
        None
    }

    enum class MagazineAction {
        InviteOthers,
        Leave,
        Verify,
        None
    }

    /**
     * The flags are checked in order and the first true one wins. With isOwner true, Owner is
     * returned whatever the other two are. With only canFollow true the result is Unfollow, with
     * only isFollowing true it is Follow, and with all three false it is None.
     */
    private fun resolveAction(
        isOwner: Boolean,
        canFollow: Boolean,
        isFollowing: Boolean,
    ): SectionAction {
        return when {
            isOwner -> SectionAction.Owner
            canFollow -> SectionAction.Unfollow
            isFollowing -> SectionAction.Follow
            else -> SectionAction.None
        }
    }

    /**
     * Owner gives InviteOthers. Otherwise a stored invite for sectionKey that is not invalidInvite
     * gives Verify, even when the user is also a contributor. Otherwise being in the contributor
     * list gives Leave. The invite is looked up even for owners.
     */
    private fun resolveMagazineAction(
        isOwner: Boolean,
        sectionKey: String?,
        hasSelectedCommentary: Boolean,
    ): MagazineAction {
        val invite = InviteRepository.instance.getInvite(sectionKey)
        return when {
            isOwner -> MagazineAction.InviteOthers
            invite != null && invite != invalidInvite -> MagazineAction.Verify
            hasSelectedCommentary -> MagazineAction.Leave
            else -> MagazineAction.None
        }
    }

    private fun buildAuthor(
        section: Section,
    ): Author = Author().apply {
        authorDisplayName = section.meta.authorDisplayName
        userid = section.userId
        authorImage = section.meta.authorImage
        authorUsername = section.meta.authorUsername
    }

    /**
     * Prefers the target from the section metadata. Only when that is null does it search the
     * user's magazines by the auth-prefixed key, and it returns null if none matches.
     */
    private suspend fun resolveMagazineTarget(section: Section): String? {
        return section.meta.magazineTarget
            ?: FlipboardManager.instance.user
                .findMagazineByRemoteId(buildSectionKey(section))
                ?.magazineTarget
    }

    /**
     * Adds the prefix only when it is missing, so "x" becomes "auth/x" and "auth/x" stays as is;
     * repeated calls never double it.
     */
    private fun buildSectionKey(section: Section) =
        if (!section.remoteId.startsWith("auth/")) "auth/${section.remoteId}" else section.remoteId

    /**
     * Asks the server to remove uid as a contributor of the current magazine and reloads the
     * magazine on success; on error nothing here changes.
     */
    private fun updateSectionTarget(section: Section, uid: String) {
        val target = magazineTarget.value ?: return
        FlipboardManager.instance.flapClient.removeContributor(target, uid, object : FlapClient.FlapCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                refreshMagazine()
            }

            override fun onError(error: String?) {
            }

        })
    }

    /**
     * Converts each model commentary to the UI type, then picks the one whose userId equals uid.
     * An empty list leaves selectedCommentary null and hasSelectedCommentary false. Callers
     * resolve the magazine action after this call, because that step reads hasSelectedCommentary.
     */
    private suspend fun updateCommentaries(list: List<flipboard.model.Commentary>, uid: String) {
        commentaries.value = list.map { CommentaryConverter.convert(it) }
        selectedCommentary.value = commentaries.value.find { commentary -> commentary.userId == uid }
        hasSelectedCommentary.value = selectedCommentary.value != null
    }

    /**
     * Opens the delete confirmation dialog with the magazine_view usage data and the target taken
     * from the section metadata.
     */
    fun trackMagazineView(activity: FlipboardActivity, section: Section) {
        showDeleteMagazineDialog(
            activity,
            section,
            UsageEvent.MethodEventData.magazine_view,
            "magazine_view",
            section.meta.magazineTarget
        )
    }

    fun showEditMagazineDialog(activity: FlipboardActivity, section: Section) {
        // Does nothing when the user has no magazine with this target; otherwise it opens the edit
        // dialog.
        FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
            ?.let {
                GalleNexDialog.newInstanceFromSection(
                    section,
                    it,
                    UsageEvent.MethodEventData.magazine_view,
                    "magazine_view"
                ) { _, resultCode, _ ->
                    // -1 is Activity.RESULT_OK
                    if (resultCode == -1) {
                        refreshMagazine()
                    }
                }
                    .show(activity.supportFragmentManager, "edit_magazine")
            }
    }

    /**
     * Follows the section asynchronously with magazine_view as origin and the remote id; the flows
     * in this view model are not updated by this call.
     */
    fun subscribeToSection(section: Section) {
        FlipboardManager.instance.user.followSectionAsync(
            section,
            true,
            true,
            "magazine_view",
            null,
            null,
            section.remoteId,
            null
        )
    }

    fun refreshMagazine() {
        // Runs on viewModelScope, so it is cancelled along with the view model. It returns early
        // when no target is set or the repository has no magazine for it.
        viewModelScope.launch {
            val magazineTarget = magazineTarget.value ?: return@launch
            val magazine = magazineRepository.getMagazine(magazineTarget) ?: return@launch

            // A null title becomes empty, but a null image or description keeps the previous
            // value, because emit runs only when a value is present.
            this@MagazineInfoViewModel.sectionTitle.value = magazine.title ?: ""
            magazine.image?.getImage()?.let { this@MagazineInfoViewModel.imageUrl.emit(it) }
            magazine.description?.let { this@MagazineInfoViewModel.description.emit(it) }

            val uid = FlipboardManager.instance.user.uid
            val oldContributor = magazineRepository.getContributors(magazineTarget)
            updateCommentaries(oldContributor, uid)

            // Reuses isOwner and sectionKey from the last setSection call, since only the
            // contributor part is refreshed here.
            magazineAction.emit(resolveMagazineAction(isOwner.value, sectionKey.value, hasSelectedCommentary.value))
        }
    }

    /**
     * A null commentary, or one without a userId, does nothing; otherwise that user is removed as
     * a contributor.
     */
    fun selectCommentary(section: Section, commentary: Commentary?) {
        commentary?.userId?.let { updateSectionTarget(section, it) }
    }


    fun openSectionDetail(activity: FlipboardActivity, section: Section) {
        MagazineActions.addSectionToMagazine(activity, section, null, "magazine_view")
    }

    fun setSection(section: Section) {
        viewModelScope.launch {
            val key = buildSectionKey(section)
            val user = FlipboardManager.instance.user

            // The target is set first, and sectionKey is set before the magazine action is
            // resolved below, because resolveMagazineAction reads sectionKey.value.
            magazineTarget.value = resolveMagazineTarget(section)
            sectionKey.value = key

            sectionTitle.emit(section.title ?: "")
            imageUrl.emit(section.imageUrl)
            description.emit(section.tocSectionForEdit.description ?: "")

            // canFollow receives isFollowed and isFollowing receives canAddToFlipboard;
            // resolveAction then reads them in that order.
            isOwner.value = section.isOwnedBy(user)
            canFollow.value = section.isFollowed
            isFollowing.value = section.canAddToFlipboard(user)
            sectionAction.emit(resolveAction(isOwner.value, canFollow.value, isFollowing.value))

            val uid = user.uid
            updateCommentaries(section.contributors ?: emptyList(), uid)

            magazineAction.emit(resolveMagazineAction(isOwner.value, sectionKey.value, hasSelectedCommentary.value))
            author.value = buildAuthor(section)

            // Read last, after the suspend target lookup, so until it returns the toggle shows its
            // previous value.
            notificationsEnabled.value = coreMagazineRepository.getNotificationsEnabled(key)
        }
    }

    /**
     * The toggle changes at once. The save is sent only when sectionKey is set, and its result is
     * not written back.
     */
    fun onNotificationsToggleChanged(enabled: Boolean) {
        notificationsEnabled.value = enabled
        viewModelScope.launch {
            val key = sectionKey.value ?: return@launch
            coreMagazineRepository.setNotificationsEnabled(enabled, listOf(key))
        }
    }

    /**
     * Passes the current user's uid to updateSectionTarget, so that user is removed from the
     * magazine's contributors and the magazine reloads on success.
     */
    fun followSection(section: Section) {
        val uid = FlipboardManager.instance.user.uid
        updateSectionTarget(section, uid)
    }

    fun saveSection(section: Section) {
        FlipboardManager.instance.user.followSection(section, true, "magazine_view", null, null)
    }

    fun showSectionDialog(activity: FlipboardActivity, section: Section) {
        // Accepts the invite found by the auth-prefixed key and reloads the magazine in the
        // callback, which can change the magazine action away from Verify.
        acceptInviteById(activity, section, buildSectionKey(section)) {
            refreshMagazine()
        }
    }
}

/**
 * Asks before deleting the user's magazine [magazineTarget]; on confirm it is deleted and the
 * delete edit event is logged.
 */
private fun showDeleteMagazineDialog(
    activity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    magazineTarget: String?,
) {
    val alertDialog = AlertDialogFragment()
    alertDialog.title = activity.getString(StringIds.delete_magazine_title)
    // The section title fills the message format string.
    alertDialog.message = format(activity.getString(StringIds.delete_magazine_message), section.title)
    alertDialog.setPositiveText(StringIds.delete_button)
    alertDialog.setNegativeText(StringIds.cancel_button)
    alertDialog.listener = object : DialogListenerAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            // Falls back to the section remote id when no target is given; unlike buildSectionKey,
            // no prefix is added here.
            MagazineActions.deleteMagazine(activity, magazineTarget ?: section.remoteId, section, navMethod, navFrom)
        }
    }
    alertDialog.showIfActive(activity, "delete_magazine")
}
